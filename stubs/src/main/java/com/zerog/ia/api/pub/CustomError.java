// Stand-in for the installer host's install-log service; writes entries to the console.
package com.zerog.ia.api.pub;

public class CustomError {
	private String logDescription = "";

	public void setLogDescription(String description) {
		logDescription = description;
	}

	public void log() {
		System.out.println("[install log] " + logDescription);
	}
}
