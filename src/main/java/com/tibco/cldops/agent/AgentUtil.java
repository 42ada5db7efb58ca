/*
 * Keeps the agent's process-wide settings in static fields, seeded at class load from JVM system
 * properties and changed afterwards through package setters. Loading the class also switches
 * Logger console and debug output on when their properties are "true", and copies the VM name and
 * server URL properties into the mutable fields. Host and PID are split from the runtime name once
 * and never change.
 */
package com.tibco.cldops.agent;

import com.tibco.cldops.logger.Logger;

import java.io.Closeable;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.HashSet;
import java.util.Set;

public class AgentUtil implements AgentConstants {

	private final static String RUNTIME_NAME = ManagementFactory.getRuntimeMXBean().getName();

	/**
	 * Splits at the first '@': a runtime name of "1234@box" gives host "box" here and PID "1234"
	 * below.
	 */
	private final static String JVM_HOST = RUNTIME_NAME.substring(RUNTIME_NAME.indexOf("@") + 1);

	private final static String JVM_PID = RUNTIME_NAME.substring(0, RUNTIME_NAME.indexOf("@"));

	private final static String OPT_SERVER_URL = System.getProperty(JVM_OPT_AGENT_SERVER);

	private final static String OPT_VM_NAME = System.getProperty(JVM_OPT_AGENT_CLIENT);

	private final static String OPT_CONSOLE_LOG = System.getProperty(JVM_OPT_CONSOLE_LOG);

    private final static String OPT_DEBUGGER_VALUE = System.getProperty(JVM_OPT_DEBUGGER);

	private final static String USER_HOME_DIR = System.getProperty("user.home");

	/**
	 * parseBoolean yields false for a missing property, so dump collection starts on only when the
	 * property is "true" in any letter case.
	 */
	private final static boolean OPT_DUMP_COLLECTION = Boolean.parseBoolean(System.getProperty(JVM_OPT_DUMP_COLLECTION));

	// Agent Runtime options --------------

	private static String vmName;

	private static String postUrl;

	private static String agentDir;

	private static String agentArgs;

	/**
	 * Only setDebugging changes this flag; the static block turns Logger debugging on without
	 * setting it, and console logging works the same way.
	 */
	private static boolean isDebugging;

	private static boolean isConsoleLogging;

	private static boolean isDumpGeneration = OPT_DUMP_COLLECTION;

	// Static blocks - initialization ---------

	/**
	 * Initialize options passed from command line arguments via VM.
	 * If no values passed, still keeping default initiated values
	 */
	static {

		/**
		 * Set logging properties
		 */
		if(OPT_CONSOLE_LOG != null && Boolean.parseBoolean(OPT_CONSOLE_LOG)) {

			Logger.switchOnConsoleLogging();
		}

		if(OPT_DEBUGGER_VALUE != null && Boolean.parseBoolean(OPT_DEBUGGER_VALUE)) {

			Logger.switchOnDebuging();
		}

		// Populate JVM name ----------
		vmName = OPT_VM_NAME;

		// Populate Post URL ----------
		postUrl = OPT_SERVER_URL;
	}

    /**
     * Ignores null and logs any IOException instead of throwing, so it can sit in a finally block
     * without hiding the main failure.
     */
    static void close(Closeable resource) {
        if (resource != null) {
            try {
                resource.close();
            } catch (IOException ioe) {
                Logger.error(ioe);
            }
        }
    }

	// ----------------------------------------
	// getters and setters
    // ----------------------------------------

	public static String getAgentArgs() {
		return agentArgs;
	}

	public static String getAgentDir() {

		// Null until setAgentDir is called, or after it is called with null; the user home
		// directory is then used.
		if(agentDir == null) {
			return USER_HOME_DIR;
		}

		return agentDir;
	}

	static String getAgentVmName() {
		return vmName;
	}

	static String getHostOfJVM() {
		return JVM_HOST;
	}

	static String getPidOfJVM() {
		return JVM_PID;
	}

	static String getPostUrl() {
		return postUrl;
	}

	static String getUserHomeDir() {
		return USER_HOME_DIR;
	}

	/**
	 * Returns a new set of nine classes on each call, so callers may change it freely.
	 */
	static Set<Class<?>> getWrappers() {

		Set<Class<?>> wrappers = new HashSet<>();
		wrappers.add(Boolean.class);
		wrappers.add(Byte.class);
		wrappers.add(Character.class);
		wrappers.add(Double.class);
		wrappers.add(Float.class);
		wrappers.add(Integer.class);
		wrappers.add(Long.class);
		wrappers.add(Short.class);
		wrappers.add(Void.class);
		return wrappers;
	}

	static boolean isConsoleLogging() {
		return isConsoleLogging;
	}

	public static boolean isDebugging() {

		return isDebugging;
	}

	/**
	 * True only when at least one value is passed and every one is non-null and not blank; e.g.
	 * ("a", " ") and no arguments both give false.
	 */
	static boolean isNotNullEmpty(String ... vals) {

		boolean hasValues = false;
		for (String s : vals) {

			if (s == null || s.trim().isEmpty()) {
				return false;
			}

			hasValues = true;
		}

		return hasValues;
	}

	static void setAgentArgs(String agentArgs) {
		AgentUtil.agentArgs = agentArgs;
	}

	static void setAgentDir(String usrAgentDir) {

		agentDir = usrAgentDir;
	}

	static void setAgentVmName(String usrVmName) {

		vmName = usrVmName;
	}

	static void setConsoleLogging(boolean isConsoleLogging) {

		AgentUtil.isConsoleLogging = isConsoleLogging;
	}

	static void setDebugging(boolean isDebugging) {

		AgentUtil.isDebugging = isDebugging;
	}

	static void setPostUrl(String strURL) {

		postUrl = strURL;
	}

	static boolean isDumpGeneration() {
		return isDumpGeneration;
	}

	static void setDumpGeneration(boolean isDumpGeneration) {
		AgentUtil.isDumpGeneration = isDumpGeneration;
	}
}
