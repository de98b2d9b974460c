// Stand-in for the installer host's proxy handed to custom code actions; its variables live in VariableManager.
package com.zerog.ia.api.pub;

import com.zerog.ia.installer.util.VariableManager;

public class InstallerProxy {

	public String substitute(String text) {
		return VariableManager.getInstance().substitute(text);
	}

	public void setVariable(String name, String value) {
		VariableManager.getInstance().setVariable(name, value);
	}

	/** Gives the host service of the requested type, or null when the host has none. */
	public Object getService(Class<?> type) {
		return type == CustomError.class ? new CustomError() : null;
	}
}
