// Stand-in for the installer host's proxy handed to custom code actions on uninstall.
package com.zerog.ia.api.pub;

public class UninstallerProxy extends InstallerProxy {
}
