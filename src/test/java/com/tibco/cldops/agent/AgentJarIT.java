/*
 * Integration tests that run the built agent jar, whose path comes from the agent.jar property, in
 * child JVMs started by TestSupport.java. Each test checks what the child leaves behind: the JSON
 * data file, the log file, thread and heap dumps, or requests caught by a loopback recorder
 * server. The child process and the server sit in fields so stop() can end them after every test,
 * even one that failed. Metrics arrive on the agent's own schedule, so checks poll with await up
 * to a time limit and pass the child's captured output as the failure message. The temp directory
 * serves as AGENTDIR, so the agent's cldopsagent tree is created inside it.
 */
package com.tibco.cldops.agent;

import static com.tibco.cldops.agent.TestSupport.await;
import static com.tibco.cldops.agent.TestSupport.java;
import static com.tibco.cldops.agent.TestSupport.read;
import static com.tibco.cldops.agent.TestSupport.recorder;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs that need the built agent jar: each runs it in a child JVM as its users do.
 */
class AgentJarIT {

	private static final String JAR = System.getProperty("agent.jar");
	/**
	 * The agent jar comes first and this JVM's test classpath follows, so the child can run
	 * TestSupport as its main class and still load the agent's classes.
	 */
	private static final String TARGET_CP = JAR + File.pathSeparator + System.getProperty("java.class.path");

	@TempDir
	Path dir;

	/**
	 * The server's handler thread adds entries while the test thread reads them, hence a
	 * concurrent list.
	 */
	private final List<String> requests = new CopyOnWriteArrayList<>();
	private Process child;
	private HttpServer server;

	/**
	 * The child programs sleep for ten minutes, so they must be killed; stop(0) frees the port at
	 * once, which the fixed-port 8080 test depends on.
	 */
	@AfterEach
	void stop() {
		if (child != null) child.destroyForcibly();
		if (server != null) server.stop(0);
	}

	/**
	 * Returns the first .log file under home/cldopsagent/logs; orElseThrow fails the test when
	 * there is none, and Files.list throws when the directory is not there yet.
	 */
	private Path logOf(Path home) throws Exception {
		try (Stream<Path> logs = Files.list(home.resolve("cldopsagent/logs"))) {
			return logs.filter(p -> p.toString().endsWith(".log")).findFirst().orElseThrow();
		}
	}

	/** The first dump file with this suffix, or "" when there is none yet. */
	private String dumps(String suffix) {
		// The catch covers a jvmdumps directory that does not exist yet, so await keeps polling
		// instead of failing.
		try (Stream<Path> files = Files.list(dir.resolve("cldopsagent/jvmdumps"))) {
			return files.filter(p -> p.toString().endsWith(suffix)).map(TestSupport::read).findFirst().orElse("");
		} catch (Exception e) {
			return "";
		}
	}

	@Test
	void reportsMetricsToAFileWithEveryArgument() throws Exception {
		Path out = dir.resolve("out.txt");
		// Every agent argument at once; with FILE the URL value names the data file, so URL=demo
		// gives demo.json, and CONSOLE=true sends log lines to the child's output file.
		child = java(out, "-javaagent:" + JAR + "=PROTOCOL=FILE;URL=demo;AGENTDIR=" + dir + ";DELAY=200;INTERVAL=300;VMNAME=demo;CONSOLE=true;DEBUG=true",
				"-cp", TARGET_CP, TestSupport.class.getName());
		Path data = dir.resolve("cldopsagent/data/demo.json");
		// Split with limit -1 keeps trailing empty pieces, so the length is the count plus one:
		// three messages give four pieces, and more than three pieces means at least three posts,
		// so INTERVAL repeats.
		assertTrue(await(15000, () -> read(out).split("File Post Successful.", -1).length > 3), read(out));
		String json = read(data);
		// VMNAME makes JVM_NAME the first pair, ahead of the metrics.
		assertTrue(json.startsWith("{\"JVM_NAME\":\"demo\",\"Memory.Heap.Committed\":"), json);
		assertTrue(json.contains("\"Thread.TOTAL.Count\":") && json.contains("\"Runtime.PID\":"), json);
		String log = read(logOf(dir));
		assertTrue(log.contains("[INFO ] com.tibco.cldops.agent.PostClient - File Post Successful."), log);
		// DEBUG=true must show up both in the log file and on the console.
		assertTrue(log.contains("[DEBUG]") && read(out).contains("[DEBUG]"), log);
	}

	@Test
	void makesTheWholeDataDirAndLetsTheProgramEnd() throws Exception {
		Path out = dir.resolve("out.txt");
		// With console logging set by property, the log goes under user.home and nothing makes <AGENTDIR>/cldopsagent.
		child = java(out, "-Duser.home=" + dir.resolve("home"), "-Dagent.consolelog=true", "-javaagent:" + JAR
				+ "=PROTOCOL=FILE;URL=fresh;AGENTDIR=" + dir.resolve("fresh") + ";DELAY=200;INTERVAL=300", "-cp", TARGET_CP, TestSupport.class.getName());
		// Without VMNAME the JSON opens with a Memory metric; the file's presence shows the nested
		// fresh/cldopsagent/data directories were all made.
		assertTrue(await(15000, () -> read(dir.resolve("fresh/cldopsagent/data/fresh.json")).startsWith("{\"Memory.")), read(out));
		child.destroyForcibly();
		// Version's main returns at once, so the child ending within 20 seconds shows the agent's
		// threads do not keep the JVM alive.
		child = java(out, "-javaagent:" + JAR + "=PROTOCOL=FILE;AGENTDIR=" + dir, "-cp", JAR, "com.tibco.cldops.agent.Version");
		assertTrue(child.waitFor(20, TimeUnit.SECONDS), read(out));
	}

	@Test
	void reportsMetricsToAServer() throws Exception {
		server = recorder(0, requests);
		Path out = dir.resolve("out.txt");
		// Port 0 lets the system pick a free port; the URL is built from the port actually bound.
		child = java(out, "-javaagent:" + JAR + "=PROTOCOL=HTTP;URL=http://localhost:" + server.getAddress().getPort()
				+ "/metrics;AGENTDIR=" + dir + ";DELAY=200;INTERVAL=300", "-cp", TARGET_CP, TestSupport.class.getName());
		// No CONSOLE here, so the wait reads the log file, which is named after the child's PID.
		assertTrue(await(15000, () -> read(dir.resolve("cldopsagent/logs/cldopsagent-" + child.pid() + ".log"))
				.contains("HTTP(S) Post Status Code: 200")), read(out));
		// Entries have the form "path content-type body", as TestSupport.record writes them.
		assertTrue(requests.get(0).startsWith("/metrics text/plain {\"Memory.Heap.Committed\":"), requests.get(0));
	}

	@Test
	void takesItsOptionsFromSystemPropertiesWithHttpByDefault() throws Exception {
		server = recorder(0, requests);
		Path out = dir.resolve("out.txt");
		// No agent arguments: every setting comes from -D properties and the protocol falls back
		// to HTTP; user.home=dir puts the log and dumps under dir.
		child = java(out, "-javaagent:" + JAR, "-Duser.home=" + dir,
				"-Dagent.server=http://127.0.0.1:" + server.getAddress().getPort() + "/props", "-Dagent.vmname=props",
				"-Dagent.consolelog=true", "-Dagent.debugger=true", "-Dagent.jvmdump=true",
				"-cp", TARGET_CP, TestSupport.class.getName(), "deadlock");
		// No DELAY can be set this way, so the first post comes after the default minute.
		assertTrue(await(80000, () -> !requests.isEmpty()), read(out));
		assertTrue(requests.get(0).startsWith("/props text/plain {\"JVM_NAME\":\"props\","), requests.get(0));
		assertTrue(await(5000, () -> read(out).contains("HTTP(S) Post Status Code: 200")), read(out));
		assertTrue(read(out).contains("[DEBUG]"), read(out));
		assertTrue(read(logOf(dir)).contains("HTTP(S) Post Status Code: 200"));
		// agent.jvmdump together with the deadlock mode must yield a thread dump naming the
		// deadlock.
		assertTrue(await(5000, () -> dumps("_Threaddump.txt").contains("Java-level deadlock")), read(out));
	}

	@Test
	void writesHeapAndThreadDumpsWhenTheJvmIsInTrouble() throws Exception {
		Path out = dir.resolve("out.txt");
		// A 64 MB heap lets fill pass 84% quickly, and G1 makes its 2 MB arrays humongous;
		// DUMPGEN=true turns dump writing on.
		child = java(out, "-Xmx64m", "-XX:+UseG1GC", "-javaagent:" + JAR + "=PROTOCOL=FILE;AGENTDIR=" + dir + ";DELAY=500;INTERVAL=500;DUMPGEN=true",
				"-cp", TARGET_CP, TestSupport.class.getName(), "fill", "deadlock");
		assertTrue(await(20000, () -> dumps("_Threaddump.txt").contains("Java-level deadlock")), read(out));
		String threads = dumps("_Threaddump.txt");
		// The dump must name the first thread and say that the lock it waits for is held by the
		// second.
		assertTrue(threads.contains("\"deadlock-1\"") && threads.contains("which is held by \"deadlock-2\""), threads);
		// An hprof file begins with the ASCII header "JAVA PROFILE".
		assertTrue(await(20000, () -> dumps("_Heapdump.hprof").startsWith("JAVA PROFILE")), read(out));
	}

	@Test
	void attachesToARunningJvm() throws Exception {
		// Started without an agent, so the agent can only arrive by attaching.
		child = java(dir.resolve("out.txt"), "-cp", TARGET_CP, TestSupport.class.getName());
		String pid = String.valueOf(child.pid());
		// Polls until the loader lists the child's PID; any exception counts as not listed yet.
		assertTrue(await(10000, () -> {
			try {
				return DynamicAgentLoader.getRunningJavaPIDs().containsKey(pid);
			} catch (Exception e) {
				return false;
			}
		}));
		// The returned message is compared word for word.
		assertEquals("Agent Attached Successfully to PID " + pid, DynamicAgentLoader.attach(pid, JAR, "attached",
				PostClient.Protocol.FILE, "attached", dir.toString(), 200L, 300L, false, false, false));
		Path data = dir.resolve("cldopsagent/data/attached.json");
		assertTrue(await(15000, () -> read(data).startsWith("{\"JVM_NAME\":\"attached\",")), read(dir.resolve("out.txt")));
		child.destroyForcibly();
		// Without a console the loader says so and ends.
		child = java(dir.resolve("loader.txt"), "-jar", JAR);
		assertTrue(child.waitFor(20, TimeUnit.SECONDS) && read(dir.resolve("loader.txt")).contains("ERROR: No Console Attached!"));
	}

	@Test
	void showsTheVersion() throws Exception {
		Path out = dir.resolve("out.txt");
		// Version must exit with 0 and print exactly two lines, the second carrying the
		// agent.version property.
		assertEquals(0, java(out, "-cp", JAR, "com.tibco.cldops.agent.Version").waitFor());
		assertEquals("CloudOps Java Agent" + System.lineSeparator() + "Version: " + System.getProperty("agent.version")
				+ System.lineSeparator(), read(out));
	}

	@Test
	void postsFiveSamplesToPort8080() throws Exception {
		// JVMMetrics posts to port 8080, so the recorder must bind that fixed port; the test fails
		// if the port is taken.
		server = recorder(8080, requests);
		Path out = dir.resolve("out.txt");
		child = java(out, "-cp", JAR, "com.tibco.cldops.agent.JVMMetrics");
		assertEquals(0, child.waitFor());
		// As above, pieces minus one is the number of occurrences, so exactly five posts got
		// status 200.
		assertEquals(5, read(out).split("Status Code: 200 @ ", -1).length - 1, read(out));
		assertEquals(5, requests.size());
	}
}
