package com.tibco.cldops.jvm;

import java.util.Map;
import java.util.Set;

/**
 * Defines the APIs for the JVM entity. Current implementers supports Memory, Thread and Runtime information of the JVM.
 */
public interface JVMEntity extends JVMConstants{

	/**
	 * Provides statistics keys set. Keys are returned as an unmodifiable set.
	 * @return Returns the metrics names as set.
	 */
	public Set<String> getImplMetrics();

	/**
	 * Provides the JVM entity caliber name. Possible values are Memory, Thread, Runtime and JVM
	 * @return JVM Implementation name
	 */
	public String getName();

	/**
	 * Provides the JVM entity caliber's statistics map
	 * @return Map of statistics
	 */
	public Map<String, Object> getStatistics();

	/**
	 * Get JVM entity metric's value
	 * @param metricName
	 * @return Metric value 
	 */
	public Object getValue(String metricName);

	/**
	 * Provides data type of the underlying metric
	 * @param metricName
	 * @return Metric type
	 */
	public Class<?> getType(String metricName);
	
	/**
	 * Evaluation of the defined JVM caliber unhealthiness depends on the one or more metrics.
	 * @return True if caliber is unhealthy
	 */
	public boolean isUnHealthy();
	
	/**
	 * Checks for the metric existence in caliber's statistics 
	 * @param m
	 * @return True if metric exists
	 */
	public boolean metricExists(final String m);
	

	/**
	 * Implementation of toString() to provide key and value in the form as string
	 */
	@Override
	public String toString();

}
