/*
 * Shared names, option keys and timings for the agent; AgentUtil implements this interface so it
 * can use them unqualified.
 */
package com.tibco.cldops.agent;

import java.io.File;

public interface AgentConstants {

    String AGENT_ROOT_DIR = "cldopsagent";

    String CONTENT_TYPE_PLAIN_TEXT = "text/plain";

	String END_OF_PAIR_DELIMETER = ",";

	long EXEC_INTERVAL = 60 * 1000; // every 1 minute

	/**
	 * Begins with a separator so it can be appended to a base directory, giving
	 * <base>/cldopsagent/data.
	 */
	String FILE_POST_DIR = File.separator + AGENT_ROOT_DIR + File.separator + "data";

    long INITIAL_DELAY_TIME = 60 * 1000; // 1 minute

	String JVM_DUMP_DIR = "jvmdumps";

	String JVM_OPT_AGENT_CLIENT = "agent.vmname";

	String JVM_OPT_AGENT_SERVER = "agent.server";

	String JVM_OPT_CONSOLE_LOG = "agent.consolelog";

    String JVM_OPT_DEBUGGER = "agent.debugger";

	String JVM_OPT_DUMP_COLLECTION = "agent.jvmdump";

	String KEY_AGENT_TIME = "Agent.Time";

	String KEY_JVM_NAME = "JVM_NAME";

	String NAME_VAL_SEPARATOR = "=";

	/**
	 * Evaluates to 900000 ms.
	 */
	long THREAD_DUMP_INTERVAL = 15 * 60 * 1000; // 15 minutes

	String UTF_ENC = "UTF-8";
}
