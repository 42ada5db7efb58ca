/*
 * Static factory for the JVMEntity kinds; each call builds a new object whose statistics are
 * captured in its constructor, so a fresh call is needed for current values.
 */
package com.tibco.cldops.jvm;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public class JVMEntityFactory {
	
	public static JVMEntity getMemory () {
		return new JVMMemory();
	}
	
	public static JVMEntity getThread () { 
		return new JVMThread();
	}
	
	public static JVMEntity getRuntime () { 
		return new JVMRuntime();
	}
	
	public static JVMEntity getJVM () { 
		return new JVMComponent();
	}
	
	
	/**
	 * Prints, for the combined JVM view and each of its three parts, the raw statistics, every
	 * metric name with its value and type, the health flag and the toString output.
	 */
	public static void main(String[] args) {
		ArrayList<JVMEntity> jeList = new ArrayList<JVMEntity>();
		
		jeList.add(getJVM());
		jeList.add(getRuntime());
		jeList.add(getMemory());
		jeList.add(getThread());
			
		
		for (JVMEntity entity : jeList ) {
			System.out.println("*********************** " + entity.getName() + " **********************");
			System.out.println("***** Statistics *****");
			Map<String, Object> stats = entity.getStatistics();
			Set<Map.Entry<String,Object>> entrys = stats.entrySet();
			for (Map.Entry<String, Object> entry : entrys) {
				System.out.println(entry.getKey() + "=" + entry.getValue());
			}
			System.out.println();
			System.out.println("***** Key, Value and Type *****");
			Set<String> set = entity.getImplMetrics();
			for (String s : set) {
				// Names from getImplMetrics lack the prefix, which getValue adds back before the
				// lookup.
				System.out.println(s + " == " + entity.getValue(s) + " == " + entity.getType(s));
			}
			System.out.println();
			System.out.println("***** Is Unhealthy *****");
			System.out.println("Status: " + entity.isUnHealthy());
			System.out.println();
			System.out.println("***** toString() *****");
			System.out.println(entity.toString());
			System.out.println();
			System.out.println();
		}
	}
}
