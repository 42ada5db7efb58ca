/*
 * Builds one flat JSON object as text. The buffer opens with "{", each addPair appends a key, a
 * value and the pair delimiter, and getJsonString strips the last delimiter and closes the brace,
 * so it is called once, after every pair is added.
 */
package com.tibco.cldops.agent;

import java.util.Set;

public final class JSONFormatter {

	private final static Set<Class<?>> WRAPPERS = AgentUtil.getWrappers();

	private final StringBuilder sb = new StringBuilder();

	JSONFormatter() {
		sb.append("{");
	}

	/**
	 * Empty keys are skipped and keys are not escaped. Wrapper-typed values are written bare, null
	 * becomes "-", and anything else is quoted with backslashes and quotes escaped.
	 */
	void addPair(final String key, final Object val) {
		if(key == null || key.isEmpty())
			return;
		sb.append("\"").append(key).append("\"");
		sb.append(":");
		if (val != null) {
			if(WRAPPERS.contains(val.getClass()) || val.getClass().isPrimitive())
				sb.append(val);
			else
				sb.append("\"").append(val.toString().replace("\\", "\\\\").replace("\"", "\\\"")).append("\"");
		} else {
			sb.append("\"").append("-").append("\"");
		}
		sb.append(AgentConstants.END_OF_PAIR_DELIMETER);
	}

	String getJsonString() {
		removeLast(AgentConstants.END_OF_PAIR_DELIMETER);
		sb.append("}");
		return sb.toString();
	}

	private void removeLast(String remVal) {
		if(sb.length() > 1 && sb.toString().indexOf(remVal) != -1)
			sb.deleteCharAt((sb.length() - 1));
	}
}
