/*
 * Gathers memory, thread and runtime statistics and renders them as one flat JSON object in
 * toString. When built with dump generation on, the constructor also checks thread health,
 * starting a background thread that writes thread dumps, and writes heap dumps as heap usage
 * crosses fixed fractions. The dump flags and the counter are static, so they carry over between
 * the fresh instances the reporter builds on each timer tick. Dump files go to a directory under
 * the agent home that is created when missing.
 */
package com.tibco.cldops.agent;

import com.tibco.cldops.jvm.HeapDumper;
import com.tibco.cldops.jvm.JVMEntity;
import com.tibco.cldops.jvm.JVMEntityFactory;
import com.tibco.cldops.jvm.ThreadDumper;
import com.tibco.cldops.logger.Logger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class JVMMetrics implements AgentConstants {

	/**
	 * Each flag is set once its dump is written, and no shown code resets it, so each level
	 * produces at most one heap dump per JVM.
	 */
	private static volatile boolean isHeapDumpAt100 = false;
	private static volatile boolean isHeapDumpAt80 = false, isHeapDumpAt90 = false;
	/**
	 * Grows by EXEC_INTERVAL on each unhealthy check; zero means a new dumping run may start on
	 * the next unhealthy check.
	 */
	private static volatile long lastThreadDump;

	private final JVMEntity memory = JVMEntityFactory.getMemory();
	private final JVMEntity thread = JVMEntityFactory.getThread();
	private final JVMEntity runtime = JVMEntityFactory.getRuntime();

	public JVMMetrics (boolean isDumpGen) {
		if (isDumpGen) {
			scanDeadlock();
			dumpHeapAtThreshold();
		}
	}

	/**
	 * Trace: the first unhealthy check sees 0, starts a run and adds EXEC_INTERVAL. Later
	 * unhealthy checks keep adding until the value reaches THREAD_DUMP_INTERVAL, then it drops to
	 * 0 and the next unhealthy check starts another run. Any healthy check resets it at once.
	 */
	private void scanDeadlock() {
		if (!thread.isUnHealthy()) {
			resetCounter();
		} else {
			if (lastThreadDump == 0) {
				startThreadDumping();
			}
			updateCounter();
		}
	}

	private void dumpHeapAtThreshold() {
		// The statistic is compared as a fraction of the heap, and the cast unboxes it, so the
		// entity has to return a Double here.
		double usageHeap = (double) memory.getValue("Heap.Usage");
		Logger.debug(" Current HeapUsage is: " + usageHeap);
		// Only one branch runs per call: with usage at 0.95 on a first call the 80% dump is taken,
		// and the 90% dump waits for a later call that still sees at least 0.90.
		if (usageHeap > 0.80 && !isHeapDumpAt80) {
			dumpHeapDumps();
			isHeapDumpAt80 = true;
		} else if (usageHeap >= 0.90 && !isHeapDumpAt90) {
			dumpHeapDumps();
			isHeapDumpAt90 = true;
		} else if (usageHeap >= 1.00 && !isHeapDumpAt100) {
			dumpHeapDumps();
			isHeapDumpAt100 = true;
		}
	}

	/**
	 * Static and synchronized, so dumps from different instances never overlap. Failures are
	 * logged, not thrown, so metrics collection carries on.
	 */
	private static synchronized void dumpHeapDumps() {
		try {
			File dumpDir = getDumpPath();
			if (dumpDir != null) {
				new HeapDumper().writeHeapDump(dumpDir.getAbsolutePath() + File.separator + populateDumpFileName("Heap"), true);
			}
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	/**
	 * Returns the existing <agentHome>/AGENT_ROOT_DIR/JVM_DUMP_DIR at once. Otherwise it creates
	 * both levels when their parents are writable, and returns null when the final directory is
	 * still missing or not writable.
	 */
	private static synchronized File getDumpPath() {
		File target = null;
		String agentHome = AgentUtil.getAgentDir();
		try {
			target = new File(agentHome + File.separator + AGENT_ROOT_DIR + File.separator + JVM_DUMP_DIR);
			if (target != null && target.exists() && target.isDirectory()) {
				return target;
			}
			File userHomeDir = null, agentRootDir = null;
			if (agentHome != null) {
				userHomeDir = new File(agentHome);
			}
			if (userHomeDir != null && userHomeDir.exists() && userHomeDir.canWrite()) {
				agentRootDir = new File(userHomeDir, AGENT_ROOT_DIR);
				if (agentRootDir != null && !agentRootDir.exists()) {
					boolean isRootDirCreated = agentRootDir.mkdir();
					Logger.debug("Agent JVM Dump Directory Creation " +isRootDirCreated);
				}
			}
			if (agentRootDir != null && agentRootDir.exists()
					&& agentRootDir.canWrite()) {
				target = new File(agentRootDir, JVM_DUMP_DIR);
				if (target != null && !target.exists()) {
					boolean isdumpDirCreated = target.mkdir();
					Logger.debug("Agent JVM Dump Directory Creation " +isdumpDirCreated);
				}     
			}
			if (target.exists() && target.canWrite()) {
				return target;
			}
		} catch (SecurityException se) {
			Logger.error(se);
		} catch (Exception ioe) {
			Logger.error(ioe);
		}
		return null;
	}

	private static synchronized String populateDumpFileName(String dumptype) {
		String fileName = null;
		String typeOfDump = null;
		if (dumptype != null) {
			if (dumptype.trim().equalsIgnoreCase("Thread")) {
				typeOfDump = "Threaddump.txt";
			} else if (dumptype.trim().equalsIgnoreCase("Heap")) {
				typeOfDump = "Heapdump.hprof";
			}
		}
		try {
			// Names take the form <yyyyMMddHHmmss>_<host>_<pid>_Heapdump.hprof or
			// ..._Threaddump.txt; null is returned if building the name throws.
			String unqFileName = AgentUtil.getHostOfJVM()+"_"+AgentUtil.getPidOfJVM();
			String dtStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
			fileName = new StringBuffer().append(dtStamp).append("_").append(unqFileName).append("_").append(typeOfDump).toString();
		} catch (Exception e) {
			Logger.error(e);
		}
		return fileName;
	}

	private static synchronized void resetCounter() {
		lastThreadDump = 0;
	}

	private static synchronized void updateCounter() {
		if (lastThreadDump >= THREAD_DUMP_INTERVAL) {
			lastThreadDump = 0;
		} else {
			lastThreadDump += EXEC_INTERVAL;
		}
	}

	/**
	 * Every call writes a new time-stamped file, and the stream is closed in finally whatever
	 * fails.
	 */
	private synchronized void dumpThreadDumps() {
		OutputStream output = null;
		try {
			File dumpDir = getDumpPath();
			if (dumpDir != null) {
				output = new BufferedOutputStream(
						new FileOutputStream(dumpDir.getAbsolutePath() + File.separator + populateDumpFileName("Thread")));
				if (output != null) {
					new ThreadDumper().dumpThreads(output);
					output.flush();
				}
			}
		} catch (FileNotFoundException fnfe) {
			Logger.error(fnfe);
		} catch (SecurityException se) {
			Logger.error(se);
		} catch (Exception e) {
			Logger.error(e);
		} finally {
			AgentUtil.close(output);
		}
	}

	/**
	 * The daemon thread writes three thread dumps 120 seconds apart, so about four minutes in all,
	 * and it never holds the JVM open. An interrupt during a sleep is logged and the loop goes on.
	 */
	private synchronized void startThreadDumping () {
		Thread dumpThd = new Thread() {
			@Override
			public void run () {
				if (Logger.isDebugEnabled()) {
					Logger.debug("Entering to Dumping Run: " +new Date());
				}
				for (int i = 0; i < 3; i++) {
					try {
						dumpThreadDumps();
						Thread.sleep(120000);
					} catch (InterruptedException ie) {
						Logger.error(ie);
					}
				}
				if (Logger.isDebugEnabled()) {
					Logger.debug("Existing from Run: " +new Date());
				}
			}
		};
		dumpThd.setDaemon(true);
		dumpThd.start();
		if (Logger.isDebugEnabled()) {
			Logger.debug("Started The Dumping Thread");
		}
	}

	/**
	 * Pairs are added in this order: VM name if set, memory, thread, then runtime statistics, and
	 * finally the agent time in epoch milliseconds.
	 */
	@Override
	public String toString() {
		String vmName = AgentUtil.getAgentVmName();
		JSONFormatter jsonFormatter = new JSONFormatter();
		if (vmName != null) {
			jsonFormatter.addPair(KEY_JVM_NAME, vmName);
		}
		for (Map.Entry<String, Object> e : memory.getStatistics().entrySet()) {
			jsonFormatter.addPair(e.getKey(), e.getValue());
		}
		for (Map.Entry<String, Object> e : thread.getStatistics().entrySet()) {
			jsonFormatter.addPair(e.getKey(), e.getValue());
		}
		for (Map.Entry<String, Object> e : runtime.getStatistics().entrySet()) {
			jsonFormatter.addPair(e.getKey(), e.getValue());
		}
		jsonFormatter.addPair(KEY_AGENT_TIME, System.currentTimeMillis());
		String jsonString = jsonFormatter.getJsonString();
		if (Logger.isDebugEnabled()) {
			Logger.debug("Json String: " +jsonString);
		}
		return jsonString;
	}

	/**
	 * Posts five samples, with dumps off, to a local server on port 8080 at five-second gaps, and
	 * prints each elapsed time in nanoseconds and each status code.
	 */
	public static void main(String[] args) throws Exception {
		System.out.println();
		Logger.switchOnDebuging();
		Logger.switchOnConsoleLogging();
		for (int i = 0; i < 5; i++) {
			long start = System.nanoTime();
			HttpPostClient postClient = new HttpPostClient();
			int statusCode = postClient.doPost("http://localhost:8080", new JVMMetrics(false).toString());
			long end = System.nanoTime();
			System.out.println("Exec Time: " + (end - start));
			System.out.println("Status Code: " + statusCode + " @ "+ new Date());
			Thread.sleep(5000);
		}
	}
}
