/*
 * Tests the logger by writing through its static methods and reading back the file it writes under
 * the agent directory, named after this JVM's PID. Debug output is switched on inside tests, so
 * debugOff() switches it off after each. The rotation test writes 20000 entries across several
 * rotations and checks that every one survives in the current file or a numbered backup, together
 * with a backup left by an earlier run.
 */
package com.tibco.cldops.logger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.cldops.agent.AgentUtil;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.BitSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class LoggerTest {

	/**
	 * Built the same way as the agent's log name: agent directory, logs folder and this JVM's PID.
	 */
	private static final File LOG = new File(AgentUtil.getAgentDir(),
			"cldopsagent/logs/cldopsagent-" + ManagementFactory.getRuntimeMXBean().getPid() + ".log");

	@AfterEach
	void debugOff() {
		Logger.switchOffDebuging();
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	void writesEachLevelAndExceptionTraces() throws Exception {
		Logger.info("info line");
		Logger.warn("warn line");
		Logger.debug("hidden debug line");
		Logger.switchOnDebuging();
		Logger.debug("debug line");
		Logger.error(new IllegalStateException("broken"));
		String log = read(LOG);
		assertTrue(log.contains("[INFO ] com.tibco.cldops.logger.LoggerTest - info line"), log);
		assertTrue(log.contains("[WARN ] com.tibco.cldops.logger.LoggerTest - warn line"), log);
		// Debug and error lines carry the method name after the class, unlike info and warn.
		assertTrue(log.contains("[DEBUG] com.tibco.cldops.logger.LoggerTest:writesEachLevelAndExceptionTraces:"), log);
		assertTrue(!log.contains("hidden debug line"), log);
		assertTrue(log.contains("[ERROR] com.tibco.cldops.logger.LoggerTest:writesEachLevelAndExceptionTraces:"), log);
		// The stack trace follows on the next line, starting with a tab and "at".
		assertTrue(log.contains("java.lang.IllegalStateException: broken" + System.lineSeparator() + "\tat com.tibco.cldops"), log);
	}

	@Test
	void rotationKeepsEveryEntryWithDebugOffAndOn() throws Exception {
		String pad = "x".repeat(1000);
		// A rotated file that an earlier run with the same PID left.
		Files.createDirectories(LOG.toPath().getParent());
		// This earlier .1 file must survive rotation; earlierKept checks for it.
		Files.write(new File(LOG + ".1").toPath(), ("earlier run" + System.lineSeparator()).getBytes(StandardCharsets.UTF_8));
		// About 1.1 KB an entry: each half passes 5 MB twice, so both halves rotate twice.
		for (int i = 0; i < 20000; i++) {
			if (i == 10000) {
				Logger.switchOnDebuging();
			}
			Logger.info("entry-" + i + " " + pad);
		}
		// At least four rotations must have taken place.
		assertTrue(new File(LOG + ".4").isFile());
		BitSet seen = new BitSet();
		boolean earlierKept = false;
		// Checks the current file and backups .1 to .9.
		for (int n = 0; n < 10; n++) {
			File file = n == 0 ? LOG : new File(LOG + "." + n);
			if (file.isFile()) {
				String text = read(file);
				earlierKept |= text.startsWith("earlier run");
				for (String line : text.split(System.lineSeparator())) {
					int at = line.indexOf(" - entry-");
					if (at > 0) {
						// at+9 skips the nine characters of " - entry-", and the number ends at
						// the next space before the padding; for "... - entry-42 xxx" that gives
						// 42.
						seen.set(Integer.parseInt(line.substring(at + 9, line.indexOf(' ', at + 9))));
					}
				}
			}
		}
		// All 20000 distinct numbers were found, so no entry was lost in rotation.
		assertEquals(20000, seen.cardinality());
		assertTrue(earlierKept);
	}
}
