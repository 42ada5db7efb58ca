/*
 * Builds a text dump of every live thread from the platform ThreadMXBean and writes it to a stream
 * or a file. dumpThreads() produces, per thread, a header, its state, the lock it waits on and its
 * stack with monitors held at each frame, then a deadlock section; the two writing variants print
 * that string as UTF-8.
 */
package com.tibco.cldops.jvm;

import com.tibco.cldops.logger.Logger;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.nio.charset.StandardCharsets;

/**
 * This class is helper to dump the JVM Threads into the file 
 */
public class ThreadDumper {
	private final ThreadMXBean threadMXBean;
	
	public ThreadDumper  () { 
		threadMXBean = ManagementFactory.getThreadMXBean();
	}
	
	public String dumpThreads () { 
		StringBuilder dump = new StringBuilder();
		// Both flags request locked monitors and ownable synchronizers, so getLockedMonitors below
		// has data.
		ThreadInfo[] tis = threadMXBean.dumpAllThreads(true, true);
		for (ThreadInfo tInfo : tis) {
			String name = tInfo.getThreadName();
			long id = tInfo.getThreadId();
			Thread.State state = tInfo.getThreadState();
			LockInfo lock = tInfo.getLockInfo();
			dump.append(String.format("%n\"%s\" id=%d", name, id));
			dump.append(String.format("%n   java.lang.Thread.State: %s", state));
			if (lock != null) {
				int ihc = lock.getIdentityHashCode();
				String cn = lock.getClassName();
				// BLOCKED threads get a waiting-to-lock line; WAITING and TIMED_WAITING ones get
				// lines naming the same lock; other states print no lock line.
				if (state == Thread.State.BLOCKED) {
					dump.append(String.format("%n        - waiting to lock <0x%016x> (a %s)", ihc, cn));
				} else if (state == Thread.State.WAITING || state == Thread.State.TIMED_WAITING) {
					dump.append(String.format("%n        - waiting on <0x%016x> (a %s)", ihc, cn));
					dump.append(String.format("%n        - locked <0x%016x> (a %s)", ihc, cn));
				}
			}
			// The owner suffix is appended to whatever line was written last, without a line
			// break.
			if (tInfo.getLockOwnerName() != null) {
				dump.append(String.format(", which is held by %s of id=%d", tInfo.getLockOwnerName(), tInfo.getLockOwnerId()));
			}
			StackTraceElement[] stackTraceElements = tInfo.getStackTrace();
			MonitorInfo[] monitors = tInfo.getLockedMonitors();
			// A monitor is printed under the frame whose index equals its locked stack depth, e.g.
			// depth 0 follows the top frame; depth -1 matches no frame and is never printed.
			for (int i = 0; i < stackTraceElements.length; i++) {
				dump.append(String.format("%n        at %s", stackTraceElements[i]));
				for (int x=0; x < monitors.length; x++) {
					if (monitors[x].getLockedStackDepth() == i) {
						MonitorInfo mInfo = monitors[x];
						int ihc = mInfo.getIdentityHashCode();
						String cn = mInfo.getClassName();
						dump.append(String.format("%n        - locked <0x%016x> (a %s)", ihc, cn));
					
					}
				}
			}
			dump.append(String.format("%n"));
		}
		dump.append(getDeadlockThreadInfo());
		return dump.toString();
	}
	
	public void dumpThreads(OutputStream out) {
    PrintWriter writer = new PrintWriter(new BufferedWriter(
        new OutputStreamWriter(out, StandardCharsets.UTF_8)), true);
    // The writer is flushed but not closed, so the caller still owns and must close the stream.
    writer.print(dumpThreads());
    writer.flush();
  }
	
	public void dumpThreads(String fileName)
	    throws FileNotFoundException, SecurityException {
		PrintWriter writer = null;
	  try {
      // Creates or truncates the file; FileNotFoundException reaches the caller, and the writer is
      // closed in finally either way.
      writer = new PrintWriter(fileName, "UTF-8");
      writer.print(dumpThreads());
      writer.flush();
    } catch (UnsupportedEncodingException e) {
      Logger.error(e);
    } finally {
      if (writer != null) writer.close();
    }
	}
	
	private String getDeadlockThreadInfo() {
    // null means no deadlock, and the method then returns an empty string.
    long[] ids = threadMXBean.findDeadlockedThreads();
    StringBuilder deadlockInfo = new StringBuilder();
    if (ids != null) {
      deadlockInfo.append(String.format("%n%nFound %d Java-level deadlock(s):", ids.length));
      deadlockInfo.append(String.format("%n============================="));
      // Each deadlocked thread is read with at most 100 stack frames; only its name and the lock
      // it waits for are printed.
      for (ThreadInfo info : threadMXBean.getThreadInfo(ids, 100)) {
        deadlockInfo.append(String.format("%n\"%s\":", info.getThreadName()));
        long ihc = info.getLockInfo().getIdentityHashCode();
        String lockName = info.getLockName();
        String lockOwner = info.getLockOwnerName();
        if (lockName != null) {
          deadlockInfo.append(String.format("%n waiting to lock monitor <0x%016x> (on %s),%n  which is held by \"%s\"",
              ihc, lockName, lockOwner));
        }
      }
    }
    return deadlockInfo.toString();
  }
}
