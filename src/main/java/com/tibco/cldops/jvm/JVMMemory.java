package com.tibco.cldops.jvm;

import com.tibco.cldops.logger.Logger;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Provides the implementation of the JVM Memories, Heap, Non Heap and Permanent generation. (Perm Gen stats exist only if the JVM has a "Perm" memory pool)
 * */
public final class JVMMemory implements JVMEntity {

  private final MemoryUsage heap;
  private final MemoryMXBean memMXBean;
  private final List<MemoryPoolMXBean> memPoolMXBeans;
  private final MemoryUsage nonheap;
  private final MemoryUsage permGen;
  private final Map<String, Object> statsMap = new LinkedHashMap<String, Object>();
  
  /**
   * All usages are read once here; later calls return these values.
   */
  JVMMemory() {
    memMXBean = ManagementFactory.getMemoryMXBean();
    heap = memMXBean.getHeapMemoryUsage();
    nonheap = memMXBean.getNonHeapMemoryUsage();
    memPoolMXBeans = ManagementFactory.getMemoryPoolMXBeans();
    MemoryUsage pg = null;
    for (MemoryPoolMXBean memPool : memPoolMXBeans) {
      // Matches any pool whose name contains "Perm"; if several match, the last one wins. If none
      // match, permGen stays null and no PermGen keys are added.
      if (memPool.getName() != null && memPool.getName().indexOf("Perm") != -1) {
        pg = memPool.getUsage();
      }
    }
    this.permGen = pg;
    fillStats();
  }
  
  /**
   * Formats the given name with prifix string 
   * @param names - Sub names
   * @return Returns concatenated string
   *
   */
  private String forName(final String ... names) {
    final StringBuilder sb = new StringBuilder();
    sb.append(PRIM_MEMORY).append(".");
    for (String s : names) {
      if (s != null && !s.trim().isEmpty()) {
        sb.append(s);
      }
    }
    return sb.toString();
  }
  
  /**
   * This method is fill the statsMap with metrics with values
   */
  private void fillStats() {
    statsMap.put(forName("Heap.Committed"), heap.getCommitted());
    statsMap.put(forName("Heap.Init"), heap.getInit());
    statsMap.put(forName("Heap.Max"), heap.getMax());
    statsMap.put(forName("Heap.Used"), heap.getUsed());
    // Usage is a fraction, not a percent: 256 MB used of 1024 MB max gives 0.25. When max is
    // undefined, MemoryUsage reports -1, so the ratio turns negative.
    statsMap.put(forName("Heap.Usage"), getRatio(heap.getUsed(), heap.getMax()));
    
    statsMap.put(forName("NonHeap.Committed"), nonheap.getCommitted());
    statsMap.put(forName("NonHeap.Init"), nonheap.getInit());
    statsMap.put(forName("NonHeap.Max"), nonheap.getMax());
    statsMap.put(forName("NonHeap.Used"), nonheap.getUsed());
    statsMap.put(forName("NonHeap.Usage"), getRatio(nonheap.getUsed(), nonheap.getMax()));
    if (permGen != null) {
      statsMap.put(forName("PermGen.Committed"), permGen.getCommitted());
      statsMap.put(forName("PermGen.Init"), permGen.getInit());
      statsMap.put(forName("PermGen.Max"), permGen.getMax());
      statsMap.put(forName("PermGen.Used"), permGen.getUsed());
      statsMap.put(forName("PermGen.Usage"), getRatio(permGen.getUsed(), permGen.getMax()));      
    }
  }
    
  /**
   * Implementation of {@link JVMEntity#getImplMetrics()}
   * @return Returns metric keys as set
   */
  @Override
  public Set<String> getImplMetrics() {
    final LinkedHashSet<String> metrics = new LinkedHashSet<String>();
    for (String oneKey : statsMap.keySet()) {
      // Removes only the leading "Memory." prefix: "Memory.Heap.Used" becomes "Heap.Used".
      metrics.add(oneKey.replaceFirst(PRIM_MEMORY + ".", ""));
    }
    return Collections.unmodifiableSet(metrics);
  }

  /**
   * Implementation of {@link JVMEntity#getName()}
   * @return Returns the Memory
   */
  @Override
  public String getName() {
    return PRIM_MEMORY;
  }

  private double getRatio(double num, double den) {
    // A zero, NaN or infinite denominator gives NaN instead of a ratio.
    if (den == 0 || Double.isNaN(den) || Double.isInfinite(den)) {
      return Double.NaN;
    }
    double d = num/den;
    // Rounds through the default-locale format, which keeps at most three fraction digits, so
    // 0.123456 becomes 0.123. The result passes through float precision. If parsing fails, for
    // example under a locale with a decimal comma, the error is logged and the unrounded ratio is
    // kept.
    NumberFormat f = NumberFormat.getInstance();
    f.setGroupingUsed(false);
    try {
      d = Float.parseFloat(f.format(d));
    } catch ( Exception e) { 
      Logger.error(e);
    }
    return d;
  }
  
  /**
   * Implementation of {@link JVMEntity#getStatistics()}
   */
  @Override
  public Map<String, Object> getStatistics() {
    return Collections.unmodifiableMap(statsMap);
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
   * Implementation of {@link JVMEntity#isUnHealthy()}
   */
  @Override
  public boolean isUnHealthy() {
    // PermGen.Usage is missing when there is no Perm pool; getValue then returns null and that
    // entry is skipped.
    String[] metrics = {"Heap.Usage", "PermGen.Usage", "NonHeap.Usage"};
    for (String m : metrics) {
      Object value = getValue(m);
      // Usage above 80% counts, the level of the first heap dump. NaN and negative ratios do not.
      if (value != null && value instanceof Double && (Double) value > 0.80D) {
        return true;
      }
    }
    return false;
  }

  /**
   * Implementation of {@link JVMEntity#metricExists(String)}
   */
  @Override
  public boolean metricExists(String m) {
    // Null or blank names return false.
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
