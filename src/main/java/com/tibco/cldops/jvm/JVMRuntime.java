package com.tibco.cldops.jvm;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Provides the Run time information of running JVM 
 * */
public final class JVMRuntime implements JVMEntity{

  private final RuntimeMXBean runtimeMXBean;
  private final Map<String, Object> statsMap = new LinkedHashMap<String, Object>();
  
  /**
   * Values, including UpTime, are captured once here.
   */
  JVMRuntime() {
    runtimeMXBean = ManagementFactory.getRuntimeMXBean();
    fillStats();
  }
  
  /**
   * Formats the given name with prifix string 
   * @param names - Sub names
   * @return Returns concatenated string
   *
   */
  private String forName(final String ...names) {
    final StringBuilder sb = new StringBuilder();
    sb.append(PRIM_RUNTIME).append(".");
    // Null or blank sub names are skipped.
    for (final String s : names) {
      if (s != null && !s.trim().isEmpty()) {
        sb.append(s);
      }
    }
    return sb.toString();
  }
  
  /**
   * This method is to fill statsMap with metrics with values
   */
  private void fillStats() {
    // On HotSpot the name usually has the form "pid@host". It is split at the first "@":
    // "1234@box" gives PID "1234" and Host "box". PID is stored as a String.
    final String name = runtimeMXBean.getName();
    if (name != null && name.indexOf("@") != -1) {
      statsMap.put(forName("PID"), name.substring(0, name.indexOf("@")));
      statsMap.put(forName("Host"), name.substring(name.indexOf("@") + 1));
    }
    // StartTime is epoch milliseconds; UpTime is milliseconds since start.
    statsMap.put(forName("StartTime"), runtimeMXBean.getStartTime());
    statsMap.put(forName("UpTime"), runtimeMXBean.getUptime());
    statsMap.put(forName("Version"), runtimeMXBean.getVmVersion());
    statsMap.put(forName("Name"), runtimeMXBean.getVmName());  
  }
  
  /**
   * Implementation of {@link JVMEntity#getImplMetrics()}
   * @return Returns metric keys as set
   */
  @Override
  public Set<String> getImplMetrics() {
    final LinkedHashSet<String> metrics = new LinkedHashSet<String>();
    for (String oneKey : statsMap.keySet()) {
      // Removes the "Runtime." prefix from each key.
      metrics.add(oneKey.replaceFirst(PRIM_RUNTIME + ".", ""));
    }
    return Collections.unmodifiableSet(metrics);
  }

  /**
   * Implementation of {@link JVMEntity#getName()}
   * @return Returns the Runtime
   */
  @Override
  public String getName() {
    return PRIM_RUNTIME;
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
      String mapKey = forName(metricName);
      if (statsMap.containsKey(mapKey)) {
        return statsMap.get(mapKey);
      }
    }
    return null;
  }

  /**
   * Implementation of {@link JVMEntity#isUnHealthy()}
   */
  @Override
  public boolean isUnHealthy() {
    // Runtime never reports itself unhealthy.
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
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String, Object> e : statsMap.entrySet()) {
      sb.append(String.format("%n%s:%s", e.getKey(), e.getValue()));
    }
    return sb.toString().trim();
  }
}
