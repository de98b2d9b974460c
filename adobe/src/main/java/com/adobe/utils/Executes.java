/*
 * Runs an external command and returns its standard output as one string, which two checks then
 * search for a substring. With wait set, the output is read to its end and the process is awaited.
 * If an installer proxy is given, the text is also logged through its CustomError service. Without
 * wait, or when the command cannot start, the result is an empty string.
 */
package com.adobe.utils;

import com.zerog.ia.api.pub.CustomError;
import com.zerog.ia.api.pub.IASys;
import com.zerog.ia.api.pub.InstallerProxy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;

public class Executes  {

	public static String execStringArray(String[] command, boolean wait, InstallerProxy installerProxy) {
		StringBuffer result = null;
		int exitValue = -1;
		try {
			// Standard error is never used, so it is discarded and cannot fill a pipe and block the
			// child while standard output is read.
			Process p = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
			try {
				if (wait) {
					InputStream esteam = p.getErrorStream();
					InputStream isteam = p.getInputStream();
					InputStreamReader isr = new InputStreamReader(isteam);
					InputStreamReader esr = new InputStreamReader(esteam);
					BufferedReader br = new BufferedReader(isr);
					BufferedReader er = new BufferedReader(esr);
					String line = null;
					String line1 = null;
					StringBuffer err = null;
					result = new StringBuffer();
					err = new StringBuffer();
					// Lines are joined with no separator, so output "a" followed by "b" becomes
					// "ab", and the substring checks below search that joined text.
					while ( (line = br.readLine()) != null) 
						result.append(line);
					while ( (line1 = er.readLine()) != null) 
						err.append(line1);
					br.close();
					er.close();

						// Output is drained before waiting, so the child cannot stall on a full
						// output pipe while this thread waits for it.
						p.waitFor();
						exitValue = p.exitValue();
				}
			} catch (InterruptedException ie) {}
		} catch (IOException ioe) {
			IASys.err.println("IOException while executing the command:" + Arrays.toString(command));
			return "";
		}
		// result stays null when wait is false, so the command is started but an empty string is
		// returned.
		if (result != null) {
			if (installerProxy!=null) {
				try {
					CustomError customMsg = (CustomError) installerProxy.getService(CustomError.class);
					customMsg.setLogDescription(result.toString());
					customMsg.log();
				} 
				catch (Exception e) {
					// A failure while logging only prints a stack trace; the output is still
					// returned below.
					e.printStackTrace();
				}
			}
			return result.toString();
		} else {
			 return "";
		}
	}

	public static boolean isServiceExists(String[] command,String srvRoot, InstallerProxy installerProxy) {
		String result = execStringArray(command,true,installerProxy);
		// Empty output, as from a command that failed to start, never contains a non-empty
		// srvRoot, so it gives false.
		if (result.contains(srvRoot))
		return true;
		else return false;					
	}

	public static boolean isServiceRunning(String[] command, InstallerProxy installerProxy) {
		String result = execStringArray(command,true,installerProxy);
		// Any output without "stopped" in any letter case counts as running, and that includes
		// empty output.
		if (result.toLowerCase().contains("stopped"))
		return false;
		else return true;					
	}

	public static void main(String[] args) {
	}
}
