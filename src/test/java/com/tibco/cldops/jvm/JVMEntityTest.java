/*
 * Tests the JVM metric entities that JVMEntityFactory hands out against the platform MXBeans, and
 * the thread and heap dumpers. The combined JVM entity answers metric names without a group
 * prefix, while its statistics map and toString use Group.Name keys. One test builds a real
 * deadlock from two ReentrantLocks, checks that the thread entity reports it as unhealthy and that
 * the dump describes it, then interrupts both threads before writing a heap dump.
 */
package com.tibco.cldops.jvm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JVMEntityTest {

	@TempDir
	Path dir;

	@Test
	void readsTheJvmFiguresThroughTheFactory() {
		JVMEntity jvm = JVMEntityFactory.getJVM();
		assertEquals("JVM", jvm.getName());
		assertEquals(Long.class, jvm.getType("Heap.Max"));
		assertEquals(ManagementFactory.getThreadMXBean().getThreadCount(), jvm.getValue("TOTAL.Count"));
		// The PID comes back as a String, not a number.
		assertEquals(ManagementFactory.getRuntimeMXBean().getPid() + "", jvm.getValue("PID"));
		assertEquals(false, jvm.getValue("Deadlock.Detected"));
		assertFalse(JVMEntityFactory.getMemory().isUnHealthy());
		assertFalse(jvm.isUnHealthy());
		// The text form starts with the Runtime group's PID.
		assertTrue(jvm.toString().startsWith("Runtime.PID:"), jvm.toString());
		assertTrue(jvm.getStatistics().keySet().containsAll(List.of("Memory.Heap.Used", "Thread.TOTAL.Count", "Runtime.Host")));
	}

	@Test
	void looksMetricsUpWithoutTheirPrefix() {
		JVMEntity memory = JVMEntityFactory.getMemory();
		assertTrue(memory.metricExists("Heap.Used"));
		// Names are looked up without the group prefix, so the prefixed name and a blank name are
		// both unknown.
		assertFalse(memory.metricExists("Memory.Heap.Used"));
		assertFalse(memory.metricExists(" "));
		assertNull(memory.getValue("Memory.Heap.Used"));
		// A metric from another group has no type here.
		assertNull(memory.getType("TOTAL.Count"));
		assertTrue(memory.getImplMetrics().contains("Heap.Usage"));
		assertFalse(JVMEntityFactory.getRuntime().isUnHealthy());
		assertTrue(JVMEntityFactory.getThread().getImplMetrics().contains("RUNNABLE.Count"));

		JVMEntity jvm = JVMEntityFactory.getJVM();
		Set<String> metrics = jvm.getImplMetrics();
		// The combined set starts with the Runtime metrics, PID first.
		assertEquals("PID", metrics.iterator().next());
		assertTrue(metrics.containsAll(List.of("Heap.Used", "TOTAL.Count", "StartTime")));
		assertFalse(jvm.metricExists("Runtime.PID"));
		for (String m : metrics) {
			assertTrue(jvm.metricExists(m), m);
		}
	}

	@Test
	void dumpsThreadsWithTheDeadlockAndTheHeap() throws Exception {
		ReentrantLock a = new ReentrantLock(), b = new ReentrantLock();
		// Each thread takes its first lock, counts down, then waits until both hold one, so the
		// second lock calls always collide and the deadlock does not depend on timing.
		CountDownLatch held = new CountDownLatch(2);
		Thread t1 = new Thread(() -> lockBoth(a, b, held), "dl-first");
		Thread t2 = new Thread(() -> lockBoth(b, a, held), "dl-second");
		t1.start();
		t2.start();
		try {
			// findDeadlockedThreads also covers ReentrantLock, which is an ownable synchronizer,
			// not a monitor.
			while (ManagementFactory.getThreadMXBean().findDeadlockedThreads() == null) {
				Thread.sleep(50);
			}
			assertTrue(JVMEntityFactory.getThread().isUnHealthy());
			Path file = dir.resolve("threads.txt");
			new ThreadDumper().dumpThreads(file.toString());
			String dump = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
			// Name and id on one line, then the state indented by three spaces; a thread parked on
			// a ReentrantLock is WAITING.
			assertTrue(dump.contains("\"dl-first\" id=" + t1.getId() + System.lineSeparator() + "   java.lang.Thread.State: WAITING"), dump);
			assertTrue(dump.contains("Found 2 Java-level deadlock(s):"), dump);
			assertTrue(dump.contains("\"dl-first\":" + System.lineSeparator() + " waiting to lock monitor"), dump);
			assertTrue(dump.contains("which is held by \"dl-first\""), dump);
		} finally {
			// Interrupting ends both lockInterruptibly waits, so the threads exit through the
			// catch instead of blocking forever.
			t1.interrupt();
			t2.interrupt();
		}
		Path heap = dir.resolve("heap.hprof");
		new HeapDumper().writeHeapDump(heap.toString(), true);
		// Only the first 12 bytes are read: the hprof header.
		assertTrue(new String(Files.readAllBytes(heap), 0, 12, StandardCharsets.US_ASCII).equals("JAVA PROFILE"));
	}

	private static void lockBoth(ReentrantLock first, ReentrantLock second, CountDownLatch held) {
		try {
			first.lockInterruptibly();
			held.countDown();
			held.await();
			second.lockInterruptibly();
		} catch (InterruptedException e) {
			// the test ends the deadlock
		}
	}
}
