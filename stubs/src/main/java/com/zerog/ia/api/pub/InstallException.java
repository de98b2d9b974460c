// Stand-in for the installer host's exception thrown by custom code actions.
package com.zerog.ia.api.pub;

public class InstallException extends Exception {
}
