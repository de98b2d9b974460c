// Stand-in for the installer host's base class of custom code actions.
package com.zerog.ia.api.pub;

public abstract class CustomCodeAction {
	/** Set before the subclass's field initializers run, so they may read variables. */
	protected InstallerProxy installerProxy = new InstallerProxy();

	public abstract void install(InstallerProxy proxy) throws InstallException;

	public abstract void uninstall(UninstallerProxy proxy) throws InstallException;

	public abstract String getInstallStatusMessage();

	public abstract String getUninstallStatusMessage();
}
