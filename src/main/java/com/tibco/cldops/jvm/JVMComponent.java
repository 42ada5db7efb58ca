package com.tibco.cldops.jvm;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * This class is a wrapper of the Memory, Thread and Runtime implementations of {@link JVMEntity}
 * and combines their statistics.
 * */
public class JVMComponent implements JVMEntity {

  /**
   * The order sets lookup precedence in getValue: Memory, then Thread, then Runtime.
   */
  private final static String[] PRIM_ARRAY = {PRIM_MEMORY, PRIM_THREAD, PRIM_RUNTIME};

  private final JVMMemory jvmMemory;
  private final JVMRuntime jvmRuntime;
  private final JVMThread jvmThread;
  
  // Wrapper of three implementation stats
  private final Map<String, Object> statsMap = new LinkedHashMap<String, Object>();

  /**
   * Statistics are captured once here; for fresh numbers, build a new instance.
   */
  JVMComponent() {
    jvmRuntime = new JVMRuntime();
    jvmThread = new JVMThread();
    jvmMemory = new JVMMemory();
    fillStats();
  }
  
  /**
   * Formats the given name with prifix string 
   * @param prim - prifix string 
   * @param names - Sub names
   * @return Returns concatenated string
   *
   */
  private String forName(final String prim, final String ... names) {
    // Null or blank sub names are skipped, so forName("Memory") gives "Memory.".
    final StringBuilder sb = new StringBuilder();
    sb.append(prim).append(".");
    for (String s : names) {
      if (s != null && !s.trim().isEmpty()) {
        sb.append(s);
      }
    }
    return sb.toString();
  }

  /**
   * Wraps the implementation's stats in one map, this will be help function for primary methods like {@link JVMComponent#getStatistics()}, {@link JVMComponent#getValue(String)} etc.
   */
  private void fillStats() {
    // Keys already carry their entity prefix, so they do not collide. This insertion order
    // (Runtime, Memory, Thread) is the order of toString and getImplMetrics.
    statsMap.putAll(jvmRuntime.getStatistics());
    statsMap.putAll(jvmMemory.getStatistics());
    statsMap.putAll(jvmThread.getStatistics());
  }
  
  /**
   * Implementation of {@link JVMEntity#getImplMetrics()}
   * @return Returns metric keys as set
   */
  @Override
  public Set<String> getImplMetrics() {
    final LinkedHashSet<String> metrics = new LinkedHashSet<String>();
    for (String oneKey : statsMap.keySet()) {
      // Prefixes are dropped, so a suffix shared by two entities would appear only once in the
      // set.
      if (oneKey.startsWith(PRIM_MEMORY+ ".")) {
        metrics.add(oneKey.replaceFirst(PRIM_MEMORY +".", ""));
      }
      if (oneKey.startsWith(PRIM_THREAD + ".")) {
        metrics.add(oneKey.replaceFirst(PRIM_THREAD + ".", ""));
      }
      if (oneKey.startsWith(PRIM_RUNTIME + ".")) {
        metrics.add(oneKey.replaceFirst(PRIM_RUNTIME + ".", ""));
      }
    }
    return Collections.unmodifiableSet(metrics);
  }

  /**
   * Implementation of {@link JVMEntity#getName()}
   * @return Returns the JVM
   */
  @Override
  public String getName() {
    return PRIM_JVM;
  }

  /**
   * Implementation of {@link JVMEntity#getStatistics()}
   */
  @Override
  public Map<String, Object> getStatistics() {
    return Collections.unmodifiableMap(statsMap);
  }
  

  /**
   * Implementation of {@link JVMEntity#getType(String)}
   */
  @Override
  public Class<?> getType(String metricName) {
    Object val = getValue(metricName);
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
      for (String prim : PRIM_ARRAY) {
        String mapKey = forName(prim, metricName);
        if (statsMap.containsKey(mapKey)) {
          return statsMap.get(mapKey);
        }
      }

    }
    return null;
  }

  /**
   * Implementation of {@link JVMEntity#isUnHealthy()}
   */
  @Override
  public boolean isUnHealthy() {
    // True when any of the three reports unhealthy.
    return jvmMemory.isUnHealthy() || jvmThread.isUnHealthy() || jvmRuntime.isUnHealthy();
  }
  
  /**
   * Implementation of {@link JVMEntity#metricExists(String)}
   */
  @Override
  public boolean metricExists(String m) {
    // Null or blank names return false before any lookup.
    if (m != null && m.trim().length() > 0) {
      for (String prim : PRIM_ARRAY) {
        if (statsMap.containsKey(forName(prim, m))) {
          return true;
        }
      }
    }
    return false;
  }
  
  /**
   * Implementation of {@link JVMEntity#toString()}
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String, Object> e : statsMap.entrySet()) {
      // Each entry starts with a line separator; trim removes the leading one.
      sb.append(String.format("%n%s:%s", e.getKey(), e.getValue()));
    }
    return sb.toString().trim();
  }
}
