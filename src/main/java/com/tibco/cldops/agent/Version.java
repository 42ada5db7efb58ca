/*
 * Prints the agent name and the package's Implementation-Version from its manifest, which comes
 * out as null when the manifest does not carry it.
 */
package com.tibco.cldops.agent;

public class Version {

	public static void main(String[] args) {
		System.out.println("CloudOps Java Agent");
		System.out.println("Version: " +Version.class.getPackage().getImplementationVersion());
	}
}
