/*
 * Shared names: the HotSpot diagnostic MBean object name and the metric key prefixes of each
 * JVMEntity.
 */
package com.tibco.cldops.jvm;

public interface JVMConstants {
	public static final String JVM_HOTSPOT_NAME = "com.sun.management:type=HotSpotDiagnostic";
	
	public static final String PRIM_THREAD = "Thread";

	public static final String PRIM_MEMORY = "Memory";

	public static final String PRIM_RUNTIME = "Runtime";

	public static final String PRIM_JVM = "JVM";
}
