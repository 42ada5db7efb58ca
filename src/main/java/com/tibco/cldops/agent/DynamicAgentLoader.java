package com.tibco.cldops.agent;

import java.io.Console;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This is NOT the Agent. This class loads a JVM agent JAR into a running Java process.<br/>
 * <br/>
 * It uses the <i>Java Attach</i> API ({@code com.sun.tools.attach.VirtualMachine}), resolved by
 * reflection either from the system class loader or from a {@code tools.jar} found under {@code java.home}.
 */
public class DynamicAgentLoader {

	/**
	 * The Attach API is reached only by reflection, so the agent compiles and loads without
	 * tools.jar on the build path.
	 */
	private static final String CL_VM_CLASSNAME = "com.sun.tools.attach.VirtualMachine";

	/**
	 * These handles stay null when the lookup below fails, and every call through them then fails.
	 */
	private static final Method MTD_VM_ATTACH;

	private static final Method MTD_VM_DETACH;

	private static final Method MTD_VM_LOADAGENT;

	private static final Method MTD_VM_LOADAGENT_WITH_ARGS;

	private static final Method MTD_VM_LIST;

	private static final List<File> TOOLS_JAR_LIST;

	// static

	static {

		Method mAttach = null;
		Method mDetach = null;
		Method mLoadAgent = null;
		Method mLoadAgentWithArgs = null;
		Method mList = null;

		// This runs first because loadVMClass falls back to these files when the system class
		// loader lacks the class.
		TOOLS_JAR_LIST = searchToolsJars();

		// The class lookup runs whether or not a tools.jar was found: from JDK 9 on, the jdk.attach
		// module serves the class to the system class loader, and the tools.jar files are the fallback.
		try {
			Class<?> vmClass = loadVMClass();
			mAttach = vmClass.getMethod("attach", String.class);
			mDetach = vmClass.getMethod("detach");
			mLoadAgent = vmClass.getMethod("loadAgent", String.class);
			mLoadAgentWithArgs = vmClass.getMethod("loadAgent", String.class, String.class);
			mList = vmClass.getMethod("list");

		} catch (Throwable t) {

			if(TOOLS_JAR_LIST.isEmpty()) {

				System.err.println("Unable to locate tools.jar. Please set to classpath and retry.");

			} else {

				System.err.println("The Attach API or tools.jar not found: " + t);
			}
		}

		// The handles are assigned once, after the try, so each final field is set on every path,
		// successful or not.
		MTD_VM_ATTACH = mAttach;
		MTD_VM_DETACH = mDetach;
		MTD_VM_LOADAGENT = mLoadAgent;
		MTD_VM_LOADAGENT_WITH_ARGS = mLoadAgentWithArgs;
		MTD_VM_LIST = mList;
	}

	// static methods

	/**
	 * Loads an Agent into any running Java Process in {@code java.home}.
	 *
	 * @param pid String Process ID from for availabe JVMs running on this machine
	 * @param agentJarPath String JVM Agent JAR connonical path
	 * @return String indicating success or failure, or error.
	 *
	 * @throws Exception throws all possible exceptions
	 */
	public static String attach(String pid, String agentJarPath) throws Exception {

		// A null argument string makes loadAgent use the single-argument loadAgent overload.
		return attach(pid, agentJarPath, null);
	}

	/**
	 * Loads an Agent into any running Java Process in {@code java.home}.
	 *
	 * @param pid String Process ID from for availabe JVMs running on this machine
	 * @param agentJarPath String JVM Agent JAR absolute path
	 * @return String indicating success or failure, or error.
	 *
	 * @throws Exception throws all possible exceptions
	 */
	public static String attach(String pid, String agentJarPath, boolean isDumpGen) throws Exception {

		// Only the dump-generation pair is sent. Every other option is left to the agent's own
		// defaults.
		return attach(pid, agentJarPath, populateArgs(null, null, null, null, null,
				null, false, false, isDumpGen));
	}
	/**
	 * Loads an Agent into any running Java Process in {@code java.home}.
	 *
	 * @param pid String Process ID from for availabe JVMs running on this machine
	 * @param agentJarPath String JVM Agent JAR connonical path
	 * @param protocol Protocol enumeration indicates either {@code File} or {@code Http}
	 * @param url String File Name if {@code File}, or Server Connection URL if {@code Http}
	 * @return String indicating success or failure, or error.
	 *
	 * @throws Exception throws all possible exceptions
	 */
	public static String attach(
			String pid,
			String agentJarPath,
			PostClient.Protocol protocol,
			String url) throws Exception {

		return attach(pid, agentJarPath, populateArgs(
				null, protocol, url, null, null, null,
				false, false, false));

	}

	/**
	 * Loads an Agent into any running Java Process in {@code java.home}.
	 *
	 * @param pid String Process ID from for availabe JVMs running on this machine
	 * @param agentJarPath String JVM Agent JAR connonical path
	 * @param protocol Protocol enumeration indicates either {@code File} or {@code Http}
	 * @param url String File Name if {@code File}, or Server Connection URL if {@code Http}
	 * @return String indicating success or failure, or error.
	 *
	 * @throws Exception throws all possible exceptions
	 */
	public static String attach(
			String pid,
			String agentJarPath,
			PostClient.Protocol protocol,
			String url,
			boolean isDumpGen) throws Exception {

		return attach(pid, agentJarPath, populateArgs(
				null, protocol, url, null, null, null,
				false, false, isDumpGen));

	}

	/**
	 * Loads an Agent into any running Java Process in {@code java.home}.
	 *
	 * @param pid String Process ID from for availabe JVMs running on this machine
	 * @param agentJarPath String JVM Agent JAR connonical path
	 * @param vmName String JVM Name
	 * @param protocol Protocol enumeration indicates either {@code File} or {@code Http}
	 * @param url String File Name if {@code File}, or Server Connection URL if {@code Http}
	 * @return String indicating success or failure, or error.
	 *
	 * @throws Exception throws all possible exceptions
	 */
	public static String attach(
			String pid,
			String agentJarPath,
			String vmName,
			PostClient.Protocol protocol,
			String url) throws Exception {

		return attach(pid, agentJarPath, populateArgs(
				vmName, protocol, url, null, null, null,
				false, false, false));

	}

	/**
	 * Loads an Agent into any running Java Process in {@code java.home}.
	 *
	 * @param pid String Process ID from for availabe JVMs running on this machine
	 * @param agentJarPath String JVM Agent JAR connonical path
	 * @param vmName String JVM Name
	 * @param protocol Protocol enumeration indicates either {@code File} or {@code Http}
	 * @param url String File Name if {@code File}, or Server Connection URL if {@code Http}
	 * @return String indicating success or failure, or error.
	 *
	 * @throws Exception throws all possible exceptions
	 */
	public static String attach(
			String pid,
			String agentJarPath,
			String vmName,
			PostClient.Protocol protocol,
			String url,
			boolean isDumpGen) throws Exception {

		return attach(pid, agentJarPath, populateArgs(
				vmName, protocol, url, null, null, null,
				false, false, isDumpGen));
	}

	/**
	 * Loads an Agent into any running Java Process in {@code java.home}.
	 *
	 * @param pid String Process ID from for availabe JVMs running on this machine
	 * @param agentJarPath String JVM Agent JAR connonical path
	 * @param vmName String JVM Name
	 * @param protocol Protocol enumeration indicates either {@code File} or {@code Http}
	 * @param url String File Name if {@code File}, or Server Connection URL if {@code Http}
	 * @param agentHomeDir String For storing log, dumps, and future use
	 * @return String indicating success or failure, or error.
	 *
	 * @throws Exception throws all possible exceptions
	 */
	public static String attach(
			String pid,
			String agentJarPath,
			String vmName,
			PostClient.Protocol protocol,
			String url,
			String agentHomeDir) throws Exception {

		return attach(pid, agentJarPath, populateArgs(
				vmName, protocol, url, agentHomeDir, null,
				null, false, false, false));
	}

	/**
	 * Loads an Agent into any running Java Process in {@code java.home}.
	 *
	 * @param pid String Process ID from for availabe JVMs running on this machine
	 * @param agentJarPath String JVM Agent JAR connonical path
	 * @param vmName String JVM Name
	 * @param protocol Protocol enumeration indicates either {@code File} or {@code Http}
	 * @param url String File Name if {@code File}, or Server Connection URL if {@code Http}
	 * @param agentHomeDir String For storing log, dumps, and future use
	 * @return String indicating success or failure, or error.
	 *
	 * @throws Exception throws all possible exceptions
	 */
	public static String attach(
			String pid,
			String agentJarPath,
			String vmName,
			PostClient.Protocol protocol,
			String url,
			String agentHomeDir,
			boolean isDumpGen) throws Exception {

		return attach(pid, agentJarPath, populateArgs(
				vmName, protocol, url, agentHomeDir, null,
				null, false, false, isDumpGen));
	}

	/**
	 * Loads an Agent into any running Java Process in {@code java.home}.
	 *
	 * @param pid String Process ID from for availabe JVMs running on this machine
	 * @param agentJarPath String JVM Agent JAR connonical path
	 * @param vmName String JVM Name
	 * @param protocol Protocol enumeration indicates either {@code File} or {@code Http}
	 * @param url String File Name if {@code File}, or Server Connection URL if {@code Http}
	 * @param agentHomeDir String For storing log, dumps, and future use
	 * @param initDelay Long delay values for JVM executor scheduler initial delay
	 * @param interval Long interval values for JVM executor scheduler interval
	 * @param isConsoleLog boolean to indicate whether agent will be logging in console output
	 * @param isDebug boolean to indicate whether agent will be debugging in console output
	 * @return String indicating success or failure, or error.
	 *
	 * @throws Exception throws all possible exceptions
	 */
	public static String attach(String pid, String agentJarPath, String vmName, PostClient.Protocol protocol,
			String url, String agentHomeDir, Long initDelay, Long interval, boolean isConsoleLog, boolean isDebug, boolean isDumpGeneration) throws Exception {

		// All other overloads end up in the private attach with an argument string built by
		// populateArgs.
		return attach(pid, agentJarPath, populateArgs(
				vmName, protocol, url, agentHomeDir, initDelay, interval,
				isConsoleLog, isDebug, isDumpGeneration));
	}

	/**
	 * Get all running Java Processes on this machine.
	 *
	 * @return Map of PIDs, and their corresponding display names
	 *
	 * @throws IllegalAccessException invoking <code>VirtualMachine</code> <code>list</code> by reflection
	 * @throws IllegalArgumentException invoking <code>VirtualMachine</code> <code>list</code> by reflection
	 * @throws InvocationTargetException invoking <code>VirtualMachine</code> <code>list</code> by reflection
	 * @throws NoSuchMethodException invoking <code>VirtualMachine</code> <code>list</code> by reflection
	 * @throws SecurityException invoking <code>VirtualMachine</code> <code>list</code> by reflection
	 */
	public static Map<String, String> getRunningJavaPIDs() throws IllegalAccessException,
		IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {

		// Empty when list() returns no VMs or returns something other than a List.
		Map<String, String> runningPIDs = new HashMap<>();

        Object vmds = MTD_VM_LIST.invoke(null);

        if( vmds != null && (vmds instanceof List<?>)) {

        	List<?> vmslist = (List) vmds;

        	if(vmslist.size() > 0) {

        		for(Object vms: vmslist) {

        			// id() and displayName() are also called by reflection, because the descriptor
        			// class is not visible at compile time.
        			Object id = vms.getClass().getMethod("id").invoke(vms);
        			Object dn = vms.getClass().getMethod("displayName").invoke(vms);

        			// Entries whose id is not a String are skipped. A null display name is stored
        			// as "-".
        			if(id instanceof String) {

        				String name = null;
        				if(dn != null) {
        					name = dn.toString();
        				} else {
        					name = "-";
        				}

        				runningPIDs.put(id.toString(), name);
        			}
        		}
        	}
        }

		return runningPIDs;
	}

	/**
	 * Returns this Agent JAR path
	 * @return <code>String</code> Agent JAR location
	 */
	public static String getThisJarLocation() {

		// The code source location's URL path is decoded, so "%20" becomes a space again.
		File jarFile = new File(URI.create(DynamicAgentLoader.class.getProtectionDomain()
				.getCodeSource().getLocation().toString()).getPath());

		String jarPath = null;

		// Returns null when that path does not exist on disk, for example when the class is not
		// loaded from a file.
		if(jarFile != null && jarFile.exists()) {

			jarPath = jarFile.getPath();
		}

		return jarPath;
	}

	// private static methods

	// Actual agent load process invoker
	private static String attach(String pid, String agentJarPath, String agentProps) throws Exception {

		// The checks run in this order, and the first that fails returns a message instead of
		// throwing. A VM where JVMReporter reports the agent running is never attached again.
		if(JVMReporter.isAgentRunning()) {

			return "Agent is already running.";
		}

		if(pid == null || pid.trim().length() == 0) {

			return "Invalid Input for PID";
		}

		if(agentJarPath == null || agentJarPath.trim().length() == 0) {

			return "Invalid Input for Agent's JAR Path";
		}

		// The PID and the JAR path are trimmed before the attach.
		return loadAgent(pid.trim(), agentJarPath.trim(), agentProps);
	}

	/**
	 * Agent load
	 * @throws InvocationTargetException
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 */
	private static String loadAgent(String pid, String agentJarPath, String agentArgs) throws Exception {

		String loadStatus = null;

		Object virtualMachine = null;

		try {

			// attach(String) takes the target PID as a string and returns the VirtualMachine
			// handle used for the load and the detach.
			virtualMachine = MTD_VM_ATTACH.invoke(null, pid);

			// Blank arguments choose the single-argument overload, so an empty string from
			// populateArgs sends no arguments.
			if(agentArgs != null && !agentArgs.trim().isEmpty()) {

				MTD_VM_LOADAGENT_WITH_ARGS.invoke(virtualMachine, agentJarPath, agentArgs);

			} else {

				MTD_VM_LOADAGENT.invoke(virtualMachine, agentJarPath);
			}

			loadStatus = "Agent Attached Successfully to PID " + pid;

		} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {

			loadStatus = "Agent Attachment Failed to PID " + pid + " : "  + e.getCause();
			// Reflection failures are rethrown, so the caller gets the exception and never the
			// failure message.
			throw e;

		} finally {

			// Detach always runs once attached, so the target VM is not left attached after a
			// failed load. Detach errors are ignored so they cannot hide the load result or the
			// original exception.
			if (virtualMachine != null) {
				try {
					MTD_VM_DETACH.invoke(virtualMachine);

				} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) { }
			}
		}

		return loadStatus;
	}

	/**
	 * The system class loader is tried first. After that, each tools.jar is tried in search order,
	 * and a failure on one jar moves on to the next.
	 */
	private static Class<?> loadVMClass() throws ClassNotFoundException {

		try {
			return AccessController.doPrivileged(new PrivilegedExceptionAction<Class<?>>(){
				public Class<?> run() throws Exception {
					try {
						return ClassLoader.getSystemClassLoader().loadClass(CL_VM_CLASSNAME);

					} catch (ClassNotFoundException cnfe) {

						// Try to load tools.jar
						for(File toolsjar: TOOLS_JAR_LIST) {

							URLClassLoader toolsLoader = null;
							try {

								toolsLoader = new URLClassLoader(new URL[] { toolsjar.toURI().toURL() });
								return toolsLoader.loadClass(CL_VM_CLASSNAME);
							} catch (Throwable t) {
								AgentUtil.close(toolsLoader);
								continue;
							}
						}

						throw new ClassNotFoundException(CL_VM_CLASSNAME);
					}
				}
			});
		} catch (PrivilegedActionException pae) {

			// ClassNotFoundException is unwrapped and rethrown. The action declares nothing else,
			// so any other cause is treated as impossible.
			Throwable actual = pae.getCause();
			if(actual instanceof ClassNotFoundException) {
				throw (ClassNotFoundException) actual;
			}
			throw new AssertionError("Unexpected Exception : " + actual);
		}
	}

	/**
	 * Builds "key=value;" pairs in a fixed order, and every pair, including the last, ends with
	 * ';'. Null, blank or false options are left out, so with nothing set the result is "". Values
	 * are not escaped, so they must not contain ';'.
	 */
	private static String populateArgs(
			String vmName,
			PostClient.Protocol protocol,
			String url,
			String agentHomeDir,
			Long initDelay,
			Long interval,
			boolean isConsoleLog,
			boolean isDebug,
			boolean isDumpGeneration) {

		StringBuilder sb = new StringBuilder();

		if(AgentUtil.isNotNullEmpty(vmName)) {
			sb.append(JVMReporter.AgentArgs.VMNAME + AgentConstants.NAME_VAL_SEPARATOR + vmName + ";");
		}

		if(protocol != null) {
			sb.append(JVMReporter.AgentArgs.PROTOCOL + AgentConstants.NAME_VAL_SEPARATOR + protocol.name() + ";");
		}

		if(AgentUtil.isNotNullEmpty(url)) {
			sb.append(JVMReporter.AgentArgs.URL + AgentConstants.NAME_VAL_SEPARATOR + url + ";");
		}

		if(AgentUtil.isNotNullEmpty(agentHomeDir)) {
			sb.append(JVMReporter.AgentArgs.AGENTDIR + AgentConstants.NAME_VAL_SEPARATOR + agentHomeDir + ";");
		}

		if(initDelay != null) {
			sb.append(JVMReporter.AgentArgs.DELAY + AgentConstants.NAME_VAL_SEPARATOR + initDelay + ";");
		}

		if(interval != null) {
			sb.append(JVMReporter.AgentArgs.INTERVAL + AgentConstants.NAME_VAL_SEPARATOR + interval + ";");
		}

		if(isConsoleLog) {
			sb.append(JVMReporter.AgentArgs.CONSOLE + AgentConstants.NAME_VAL_SEPARATOR + "true" + ";");
		}

		if(isDebug) {
			sb.append(JVMReporter.AgentArgs.DEBUG + AgentConstants.NAME_VAL_SEPARATOR + "true" + ";");
		}

		if(isDumpGeneration) {
			sb.append(JVMReporter.AgentArgs.DUMPGEN + AgentConstants.NAME_VAL_SEPARATOR + "true" + ";");
		}

		return sb.toString();

	}

	private static List<File> searchToolsJars() {

		List<File> toolsJars = new ArrayList<>();

		File javaHome = new File(System.getProperty("java.home"));
		// Finds tools.jar under java.home itself.
		File jreToolsJar = new File(javaHome, "lib/tools.jar");
		if (jreToolsJar.exists()) {

			toolsJars.add(jreToolsJar);
		}

		// Also checks the parent directory when java.home is a "jre" directory inside a JDK. That
		// entry comes after the java.home candidate in the list.
		if (javaHome.getName().equals("jre")) {

			File jdkHome = new File(javaHome, "../");
			File jdkToolsJar = new File(jdkHome, "lib/tools.jar");
			if (jdkToolsJar.exists()) {

				toolsJars.add(jdkToolsJar);
			}
		}

		return toolsJars;
	}

    /**
     * Interactive loader that runs until "2" is entered or the input ends. It needs a console:
     * System.console() returns null when none is attached, and the loader then ends at once.
     */
    public static void main(String[] argv) {
    	boolean keepRunning = true;
    	Console console = System.console();
    	if (console == null) {
    		System.err.println("ERROR: No Console Attached! Run the loader in a terminal.");
    		keepRunning = false;
    	}
    	while (keepRunning) {
    		try {
    			System.out.println();
				System.out.println();
    			String number = console.readLine("Please type 1 or 2 : 1-Attach Agent, 2-Exit: ");
    			if ("1".equals(number)) {

    				System.out.println();
    				System.out.println("OK: Attach the Agent to Java PID!");
    				System.out.println();
    				System.out.println("Searching running for PIDs on this Machine....");
    				System.out.println();
    				Set<String> pids = getRunningJavaPIDs().keySet();
    				System.out.println();
    				if(pids.size() > 0) {
    					System.out.println("Running Java PID List: " + pids);
    				}

    				System.out.println();
    				boolean isPidPending = true;
    				String pid = "";
    				// Prompts again until the input matches a PID listed above or the input ends.
    				while(isPidPending) {

    					pid = console.readLine("Type JAVA Process ID: ");

    					if(pid == null || pids.contains(pid)) {
    						isPidPending = false;
    						continue;
    					}

    					System.out.println("No Such Process: " + pid);
    					System.out.println();
    				}

    				System.out.println();
    				String agentJarLoc = getThisJarLocation();
    				String consoleOK = null;
    				String jarPath = null;

    				if(agentJarLoc != null ) {
    					System.out.println("You may choose to load this agent jar @ " + agentJarLoc);
    					consoleOK = console.readLine("Type 'OK' to Use or 'NO' to Type the Path: ");
    				}

    				if(consoleOK != null &&  consoleOK.trim().equalsIgnoreCase("OK")) {

    					jarPath = agentJarLoc;
    				} else {

    					jarPath = console.readLine("Type Agent JAR PATH: ");
    				}

    				System.out.println();
    				PostClient.Protocol protocol = PostClient.Protocol.FILE;
    				String protocolInput = console.readLine("Protocol:[File, Http]: ");
    				// Any input other than "Http", in any case, keeps FILE.
    				if(protocolInput != null && protocolInput.equalsIgnoreCase("Http")) {

    					protocol = PostClient.Protocol.HTTP;
    				}

    				System.out.println();
    				String url = null;
    				// readLine returns null only at end of input, so a blank entry is accepted as
    				// the target, and the end of input leaves it null and goes back to the menu.
    				if(protocol == PostClient.Protocol.FILE) {

    					url = console.readLine("Type the output file name: ");

    				} else if(protocol == PostClient.Protocol.HTTP) {

    					url = console.readLine("Type the Server URL: ");
    				}

    				System.out.println();
    				String vmName = console.readLine("VM Name: ");

    				System.out.println();
    				String agentHomeDir = console.readLine("Agent Home Dir: ");

    				System.out.println();
    				// Delay and interval are never asked for. They stay null, and populateArgs
    				// leaves them out.
    				Long initDelay = null;
    				Long interval = null;
    				boolean enableDebug = false;
    				boolean enableConsoleLog = false;
    				boolean enableDumpGeneration = false;

					System.out.println();
					enableConsoleLog = Boolean.parseBoolean(console.readLine("Do you want to enable Console Logging [true or false]: "));

					System.out.println();
					enableDebug = Boolean.parseBoolean(console.readLine("Do you want to enable Debug Logging [true or false]: "));

					System.out.println();
					enableDumpGeneration = Boolean.parseBoolean(console.readLine("Do you want to enable Dump Generation [true or false]: "));

    				System.out.println();
    				System.out.println(
    						"[agentHomeDir=" + agentHomeDir + ","
    						+ " agentJarPath=" + jarPath + ","
    						+ " initDelay=" + initDelay + ","
    						+ " interval=" + interval + ","
    						+ " enableConsoleLog=" + enableConsoleLog + ","
    						+ " enableDebug=" + enableDebug + ","
    						+ " enableDumpGeneration=" + enableDumpGeneration + ","
    						+ " pid=" + pid + ","
    						+ " protocol=" + protocol + ","
    						+ " url=" + url + ","
    						+ " vmName=" + vmName + "]");

        			System.out.println();
    				if(pid != null && jarPath != null &&
    						protocol != null && url != null) {

    					try {
    						System.out.println("Loading Agent.....");
    						String loadStatusMsg = attach(pid, jarPath, vmName,
    								protocol, url, agentHomeDir, initDelay, interval, enableConsoleLog, enableDebug, enableDumpGeneration);
    						if(loadStatusMsg != null) {
    							System.out.println(loadStatusMsg);
        						System.out.println();
    							// A successful status goes straight back to the menu.
    							continue;

    						} else {
    							System.out.println();
    							System.out.println("Agent loading failed...");
    						}

    					} catch (Exception e) {
    						e.printStackTrace();
    					}

    				}

        		} else if (number == null || number.equals("2"))  {

        			keepRunning = false;
    	        }

    			else {
    				System.out.println();
    				System.out.println("ERROR: Invalid Input!");
    			}
        	}
        	catch (Exception e) {

        		e.printStackTrace();

        	}
    	}
    }
}
