/*
 * Takes a one-time snapshot of thread statistics through the platform ThreadMXBean: a count per
 * Thread.State, daemon and total counts, and whether a deadlock exists. The constructor fills an
 * ordered map keyed "Thread.<name>"; getValue, getType and metricExists look names up by re-adding
 * that prefix, and getImplMetrics strips it. Only isUnHealthy queries the JVM again instead of
 * reading the map.
 */
package com.tibco.cldops.jvm;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Provides the {@link JVMEntity} implementation as Thread
 */
public final class JVMThread implements JVMEntity {

  private final Map<String, Object> statsMap = new LinkedHashMap<String, Object>();
  private final ThreadMXBean threadsBean;

  public JVMThread() {
    threadsBean = ManagementFactory.getThreadMXBean();
    // Values are fixed here; later calls to the accessors never refresh them.
    fillStats();
  }
  
  /**
   * Formats the given name with prifix string 
   * @param params - Sub names
   * @return Returns concatenated string
   *
   */
  private String forName(final String ... params) {
    final StringBuilder sb = new StringBuilder();
    // Parts are joined with no separator, so forName("RUNNABLE.Count") gives
    // "Thread.RUNNABLE.Count"; null or blank parts are skipped.
    sb.append(PRIM_THREAD).append(".");
    for (final String s : params) {
      if (s != null && s.trim().length() > 0) {
        sb.append(s);
      }
    }
    return sb.toString();
  }

  /**
   * This method is fill the statsMap with metrics with values
   */
  private void fillStats() {
    // Each state runs its own getThreadCount query, so the per-state counts come from separate
    // snapshots and need not add up to TOTAL.Count.
    for (Thread.State state : Thread.State.values()) {
      statsMap.put(forName(state.toString() + ".Count"), getThreadCount(state));
    }
    statsMap.put(forName("DAEMON.Count"), threadsBean.getDaemonThreadCount());
    statsMap.put(forName("TOTAL.Count"), threadsBean.getThreadCount());
    statsMap.put(forName("Deadlock.Detected"), isDeadlock());
  }
  
  /**
   * Implementation of {@link JVMEntity#getImplMetrics()}
   * @return Returns metric keys as set
   */
  @Override
  public Set<String> getImplMetrics() {
    final LinkedHashSet<String> metrics = new LinkedHashSet<String>();
    for (String oneKey : statsMap.keySet()) {
      // Strips the prefix so each returned name can be passed straight back to getValue.
      metrics.add(oneKey.replaceFirst(PRIM_THREAD + ".", ""));
    }
    return Collections.unmodifiableSet(metrics);
  }

  /**
   * Implementation of {@link JVMEntity#getName()}
   * @return Returns the Thread
   */
  @Override
  public String getName() {
    return PRIM_THREAD;
  }

  /**
   * Implementation of {@link JVMEntity#getStatistics()}
   */
  @Override
  public Map<String, Object> getStatistics() {
    return Collections.unmodifiableMap(statsMap);
  }
  
  private int getThreadCount(Thread.State thdState) {
    int count = 0;
    // A thread that ends between listing its id and reading its info yields a null entry, which
    // the check below skips.
    ThreadInfo[] allThreadsInfo = threadsBean.getThreadInfo(threadsBean
        .getAllThreadIds());
    for (ThreadInfo info : allThreadsInfo) {
      if (info != null && info.getThreadState() == thdState) {
        count++;
      }
    }
    return count;
  }

  /**
   * Implementation of {@link JVMEntity#getType(String)}
   */
  @Override
  public Class<?> getType(String metricName) {
    Object val =  getValue(metricName);
    if (val != null) {
      return val.getClass();
    }
    return null;
  }

  /**
   * Implementation of {@link JVMEntity#getValue(String)}
   */
  @Override
  public Object getValue(String metricName) {
    if (metricExists(metricName)) {
      String mapKey = forName(metricName);
      if (statsMap.containsKey(mapKey)) {
        return statsMap.get(mapKey);
      }
    }
    return null;
  }
  
  private boolean isDeadlock () { 
    // Returns null when no threads are deadlocked, so any non-null array means a deadlock exists.
    long[] ids = threadsBean.findDeadlockedThreads();
    if (ids != null) {
      return true;
    } else {
      return false;
    }
  }
  
  /**
   * Implementation of {@link JVMEntity#isUnHealthy()}
   */
  @Override
  public boolean isUnHealthy() {
    // Checks the JVM now rather than reading the stored Deadlock.Detected value.
    if (isDeadlock()) {
      return true;
    }
    return false;
  }

  /**
   * Implementation of {@link JVMEntity#metricExists(String)}
   */
  @Override
  public boolean metricExists(String m) {
    if (m != null && m.trim().length() > 0 && statsMap.containsKey(forName(m))) {
      return true;
    }
    return false;
  }

  /**
   * Implementation of {@link JVMEntity#toString()}
   */
  @Override
  public String toString() {
    // One key:value line per entry in insertion order; trim drops the leading line break.
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String, Object> e : statsMap.entrySet()) {
      sb.append(String.format("%n%s:%s", e.getKey(), e.getValue()));
    }
    return sb.toString().trim();
  }
}
