package com.adobe.ia.action;

import com.adobe.utils.Executes;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

/**
 * On Windows, stops the application service and records in $IS_ADMIN$ whether the current user has
 * admin rights.
 */
public class ServiceStopCheck extends CustomCodeAction {

	@Override
	public String getInstallStatusMessage() {
		return null;
	}

	@Override
	public String getUninstallStatusMessage() {
		return null;
	}

	@Override
	public void install(InstallerProxy proxy) throws InstallException {

	    // The service name is fixed to this version and quoted for sc.
	    String[] command = { "sc", "stop", "\"ColdFusion 2025 Application Server\""};
		String isWindows = installerProxy.substitute("$IS_WINDOWS$");
		if (isWindows.equals("true")) {
			Executes.execStringArray(command, true, installerProxy);
			boolean isAdmin = isCurrentUserAdmin(installerProxy);
			installerProxy.setVariable("$IS_ADMIN$", String.valueOf(isAdmin));
		}
	}

	@Override
	public void uninstall(UninstallerProxy uninstallerProxy) throws InstallException {

	}

	/**
	 * Returns true if whoami lists the Administrators group SID in an elevated token, or else if the HKU\S-1-5-19
	 * registry key can be queried; the commands' text output is searched.
	 */
	private boolean isCurrentUserAdmin(InstallerProxy proxy) {
		String[] command = {System.getenv("WINDIR") + "\\system32\\whoami.exe", "/groups"};
		String output = Executes.execStringArray(command, true, installerProxy);
		// check for Default Admin Security ID (S-1-5-32-544) in an elevated token (High Mandatory Level,
		// S-1-16-12288); without elevation the SID is only listed as deny-only
		if (output.contains("S-1-5-32-544") && output.contains("S-1-16-12288"))
			return true;
		else {
			// check for NT Authority Security ID (S-1-5-19)
			String NTAuthority = "HKU\\S-1-5-19";
			command = new String[] { System.getenv("WINDIR") + "\\system32\\reg.exe", "query", NTAuthority };
			output = Executes.execStringArray(command, true, installerProxy);

			// The query output is expected to echo the key name only when the key is readable.
			if (output.contains("S-1-5-19"))
				return true;
			return false;
		}
	}

}
