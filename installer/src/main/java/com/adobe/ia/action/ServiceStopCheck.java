/*
 * Runs only on install and only on Windows: it asks a fixed-name application server service to
 * stop, then stores whether the current user is an elevated administrator as "true" or "false" in
 * $IS_ADMIN$. Uninstall does nothing.
 */
package com.adobe.ia.action;

import com.adobe.utils.Executes;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

public class ServiceStopCheck extends CustomCodeAction {

	public String getInstallStatusMessage() {
		return null;
	}

	public String getUninstallStatusMessage() {
		return null;
	}

	public void install(InstallerProxy ip) throws InstallException {
		// Stop Default Service
		String[] command = { "sc", "stop", "\"ColdFusion 2025 Application Server\"" };
		String isWindows = installerProxy.substitute("$IS_WINDOWS$");
		// On other systems neither step runs, so $IS_ADMIN$ is left unset.
		if(isWindows.equals("true")) {
			Executes.execStringArray(command, true, installerProxy);
			boolean isAdmin = isCurrentUserAdmin(installerProxy);
			installerProxy.setVariable("$IS_ADMIN$", String.valueOf(isAdmin));
		}
	}

	public void uninstall(UninstallerProxy iup) throws InstallException {
	}

	/**
	 * The proxy parameter is unused, since the inherited installerProxy runs the commands; the
	 * first check reads whoami group output, and the second is tried only if that check fails.
	 */
	private boolean isCurrentUserAdmin(InstallerProxy proxy){
	    // The path is built from the WINDIR environment variable, so it depends on that variable
	    // being set.
	    String command [] = new String[] { System.getenv("WINDIR") + "\\system32\\whoami.exe", "/groups" };
		String output = Executes.execStringArray(command, true, installerProxy);
	    // The whoami group list holding the Administrators SID and the High Mandatory Level (S-1-16-12288)
	    // means an elevated admin; without elevation the SID is only listed as deny-only.
	    if (output.contains("S-1-5-32-544") && output.contains("S-1-16-12288")) 
	        return true;
	    else {
	        // A fallback test that queries this registry key and counts as success only when the
	        // output echoes the key name.
	        String NTAuthority = "HKU\\S-1-5-19";
	        command = new String[] { System.getenv("WINDIR") + "\\system32\\reg.exe", "query", NTAuthority };
	        output = Executes.execStringArray(command, true, installerProxy);

	        if(output.contains("S-1-5-19")) 
	            return true;
	    }
	    return false;
	}
}
