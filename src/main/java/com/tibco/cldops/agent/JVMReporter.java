/*
 * Java agent entry point: premain runs when the agent is given at JVM start, and agentmain when it
 * is attached later. Both parse a semicolon-separated list of name=value options into AgentUtil
 * settings and local delay, interval and protocol values. If the agent directory is usable,
 * logging is set up and a daemon timer, at a fixed rate, builds a fresh JVMMetrics snapshot and
 * posts it with the chosen protocol. The static running flag stops a second load in the same JVM
 * from starting another timer.
 */
package com.tibco.cldops.agent;

import com.tibco.cldops.logger.Logger;

import java.io.File;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class JVMReporter implements AgentConstants {

	/**
	 * Set only after the directory check passes, so a start that failed on the directory can be
	 * retried.
	 */
	private static volatile boolean isAgentRunning = false;

	enum AgentArgs {
		CONSOLE,
		AGENTDIR,
		DEBUG,
		DELAY,
		DUMPGEN,
		INTERVAL,
		PROTOCOL,
		URL,
		VMNAME
	}

	public static void agentmain(String agentArgs) throws Exception {
		// Call the agent using com.sun.tools.attach 
		if (!isAgentRunning) {
			System.out.println("CloudOps Java Agent is Initializing Through a Dynamic Loader...");
			startAgent(agentArgs);
		} else {
			System.err.println("CloudOps Java Agent is already running in this JVM.");
		}
	}

	static boolean isAgentRunning() {
		return isAgentRunning;
	}

	public static void premain(String agentArgs) {
		if (!isAgentRunning) {
			System.out.println("CloudOps Java Agent is Initializing...");
			startAgent(agentArgs);
		} else {
			System.err.println("CloudOps Java Agent is already running in this JVM.");
		}
	}

	private static void startAgent(String agentArgs) {
		PostClient.Protocol protocol = null;
		long initDelay = INITIAL_DELAY_TIME, interval = EXEC_INTERVAL;
		AgentUtil.setAgentArgs(agentArgs);
		if (AgentUtil.isNotNullEmpty(agentArgs)) {
			String[] args = agentArgs.split(";");
			for (String arg : args) {
				// The value is everything after the first '=', so a URL may carry query parameters.
				String[] nameVal = arg.split(NAME_VAL_SEPARATOR, 2);
				if (nameVal.length == 2) {
					String name = nameVal[0];
					String value = nameVal[1];
					AgentArgs argEnum;
					try {
						argEnum = AgentArgs.valueOf(name.toUpperCase(Locale.ROOT));
					} catch (IllegalArgumentException e) {
						System.err.println("Unknown Agent Argument is ignored: " + name);
						continue;
					}
					switch (argEnum) {
					case AGENTDIR:
						AgentUtil.setAgentDir(value);
						break;
					case CONSOLE:
						AgentUtil.setConsoleLogging(Boolean.parseBoolean(value));
						break;
					case DEBUG:
						AgentUtil.setDebugging(Boolean.parseBoolean(value));
						break;
					case DELAY:
						initDelay = Long.parseLong(value);
						break;
					case DUMPGEN:
						AgentUtil.setDumpGeneration(Boolean.parseBoolean(value));
						break;
					case INTERVAL:
						interval = Long.parseLong(value);
						break;
					case PROTOCOL:
						protocol = PostClient.Protocol.valueOf(value.toUpperCase(Locale.ROOT));
						break;
					case URL:
						AgentUtil.setPostUrl(value);
						break;
					case VMNAME:
						AgentUtil.setAgentVmName(value);
						break;
					default:
						break;
					}
				}
			}
			// When no protocol option was given, the default is HTTP.
			if (protocol == null) {
				protocol = PostClient.Protocol.HTTP;
			}
		} else {
			protocol = PostClient.Protocol.HTTP;
		}
		// Parsing has to come first because the AGENTDIR option it applies decides this check.
		if(isAgentDirValid()) {
			initializeLogger();
			final PostClient.Protocol selectedProtocol = protocol;
			isAgentRunning = true;
			Logger.info("CloudOps Java Agent Started....");
			// A daemon timer, so the agent does not keep the JVM alive once the program ends.
			new Timer(true).scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					new PostClient().doPost(selectedProtocol,
							new JVMMetrics(AgentUtil.isDumpGeneration()).toString());
				}
			}, initDelay, interval);
		} else {
			System.err.println("Invalid Home Directory is set for Agent. Agent Initialization Failed..");
		}
	}

	/**
	 * The user home directory is accepted as it is. Any other path is created when missing and
	 * must then be a writable directory; a null directory fails.
	 */
	private static boolean isAgentDirValid() {
		String agentDir = AgentUtil.getAgentDir();
		if(agentDir != null){
			if(agentDir.equals(AgentUtil.getUserHomeDir())){
				return true;
			}
			File f = new File(agentDir);   
			try {
				if(!f.exists())
					f.mkdirs();
			}
			catch (Exception e) { 
				System.err.println("Unable locate/create the directory:  "+ agentDir + " : "+e.getMessage());
			}
			if(f.exists()) {
				try {
					if(f.isDirectory() && f.canWrite()) {
						return true;   
					}
				}
				catch (Exception e) { 
					System.err.println("Either not a directory or has issue with write permission:  "+ agentDir + " : "+e.getMessage());
				}
			}    
		}
		return false;
	}

	private static void initializeLogger() {
		if (AgentUtil.isConsoleLogging()) {
			Logger.switchOnConsoleLogging();
		}
		if (AgentUtil.isDebugging()) {
			Logger.switchOnDebuging();
		}
		// Logged after the switches above, so it shows only when the debug option is on.
		Logger.debug("AgentArgs: " + AgentUtil.getAgentArgs());
	}
}
