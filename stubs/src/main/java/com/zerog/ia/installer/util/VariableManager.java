// Stand-in for the installer host's variable store: holds the installer variables by name.
package com.zerog.ia.installer.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VariableManager {
	private static final VariableManager INSTANCE = new VariableManager();
	private static final Pattern VARIABLE = Pattern.compile("\\$([A-Za-z0-9_]+)\\$");

	private final Map<String, String> variables = new LinkedHashMap<>();

	public static VariableManager getInstance() {
		return INSTANCE;
	}

	/** Replaces each $NAME$ with the variable's value; an unset variable gives the empty string. */
	public synchronized String substitute(String text) {
		if (text == null)
			return null;
		Matcher m = VARIABLE.matcher(text);
		StringBuilder sb = new StringBuilder();
		while (m.find())
			m.appendReplacement(sb, Matcher.quoteReplacement(variables.getOrDefault(m.group(1), "")));
		m.appendTail(sb);
		return sb.toString();
	}

	/** Sets a variable; the name may be written bare or as $NAME$. */
	public synchronized void setVariable(String name, String value) {
		variables.put(name.replace("$", ""), value);
	}

	public synchronized Map<String, String> getVariables() {
		return new LinkedHashMap<>(variables);
	}
}
