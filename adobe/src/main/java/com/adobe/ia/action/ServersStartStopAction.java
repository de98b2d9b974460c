/*
 * Stops every server instance named in $INSTANCE_LIST$, plus related add-on services, before an
 * install or uninstall step continues; both install and uninstall just call stop(). stop() looks
 * up each instance's root folder in the server-instance XML and, for roots that exist, either
 * stops a Windows service through sc or runs the instance's bin stop script. On Windows it also
 * stores, per instance, whether that service was running beforehand. Installer flags then decide
 * whether API manager, analytics, datastore, ODBC, Jetty and .NET processes or services are
 * stopped as well. The three fields are read from installer variables when the object is created
 * and are shared by stop().
 */
package com.adobe.ia.action;

import com.adobe.utils.Executes;
import com.adobe.utils.InstanceList;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;
import java.util.Map;
import java.util.StringTokenizer;

public class ServersStartStopAction extends CustomCodeAction {
	/**
	 * These values are read once at construction, and isWindows is later compared to the exact
	 * string "true".
	 */
	String defaultInstName = installerProxy.substitute("$CF_DEF_INST_NAME$");
	String isWindows = installerProxy.substitute("$IS_WINDOWS$");
	String cfVersion = installerProxy.substitute("$COLDFUSION_VERSION$");

	@Override
	public String getInstallStatusMessage() {
		return null;
	}

	@Override
	public String getUninstallStatusMessage() {
		return null;
	}

	@Override
	public void install(InstallerProxy installerProxy) throws InstallException {
		stop();

	}

	@Override
	public void uninstall(UninstallerProxy installerProxy)
			throws InstallException {
		stop();

	}

	protected void stop() {
		String instList = installerProxy.substitute("$INSTANCE_LIST$");
		String servInstXML = installerProxy.substitute("$SERVER_INST_XML$");
		Map<String, String> fullServerMaps = InstanceList.getInst(servInstXML);
		// For a version value V the default becomes "V Application Server"; on Windows a service
		// name for the default instance found in the XML replaces it.
		String defaultInstServiceName = cfVersion + " Application Server";

		Map<String, String> instanceServiceMap = null;
		// set up service names on windows
		if (isWindows.equals("true")) {
			// Maps instance name to service name; it is only filled on Windows, so it is only read
			// inside the Windows branches.
			instanceServiceMap = InstanceList.getInstanceServiceMap(servInstXML);
			String serviceNameFromXML = instanceServiceMap.get(defaultInstName);
			if (serviceNameFromXML != null)
				defaultInstServiceName = serviceNameFromXML;
		}

		// Splits on commas, so "a,b" gives two instances; an empty list gives no iterations.
		StringTokenizer tokens = new StringTokenizer(instList, ",");
		while (tokens.hasMoreElements()) {
			String inst = (String) tokens.nextElement();
			String instanceRoot = fullServerMaps.get(inst);
			// An instance whose root folder does not exist is skipped without any stop attempt.
			if ((new File(instanceRoot)).exists()) {
				// set up service names on windows
				if (isWindows.equals("true")) {
					String serviceName = instanceServiceMap.get(inst);
					// The default instance always uses the quoted default service name; other
					// instances use the XML name, or, when that is missing or blank, a quoted
					// fallback such as "V Application Server inst2".
					if (inst.equals(defaultInstName))
						serviceName = "\"" + defaultInstServiceName + "\"";
					else if (serviceName == null || serviceName.trim().isEmpty())
						serviceName = "\"" + defaultInstServiceName + " " + inst + "\"";

					String[] stopServiceCommand = { "sc", "stop", serviceName };
					String[] qcServiceCommand = { "sc", "qc", serviceName };
					boolean isServiceRunning = true;
					// sc qc queries the service configuration to test whether the service exists;
					// a missing service is treated as not running.
					boolean isServiceExists = Executes.isServiceExists(qcServiceCommand, instanceRoot, installerProxy);
					if (isServiceExists) {
						String[] queryServiceCommand = { "sc", "query", serviceName };
						isServiceRunning = Executes.isServiceRunning(queryServiceCommand, installerProxy);
						// The variable name embeds the instance, e.g.
						// $inst2PRE_INST_TIME_SVC_RUNNING$, and holds the state seen before
						// anything was stopped.
						if (isServiceRunning)
							installerProxy.setVariable("$" + inst + "PRE_INST_TIME_SVC_RUNNING$", "true");
						else
							installerProxy.setVariable("$" + inst + "PRE_INST_TIME_SVC_RUNNING$", "false");

					} else {
						installerProxy.setVariable("$" + inst + "PRE_INST_TIME_SVC_RUNNING$", "false");
						isServiceRunning = false;
					}

					// A running service is stopped through sc; otherwise the instance's
					// bin/coldfusion stop script is run instead.
					if (isServiceRunning) {
						Executes.execStringArray(stopServiceCommand, true, installerProxy);
					} else {
						String[] stopCommand;
						stopCommand = new String[] { (instanceRoot + "/bin/coldfusion"), "stop" };
						Executes.execStringArray(stopCommand, true, installerProxy);
					}

				} else {
					String installerUI = installerProxy.substitute("$INSTALLER_UI$");
					String[] stopCommand = null;
					// Silent installs on systems whose file separator is '/' use the coldfusion_hf
					// script; every other case uses coldfusion.
					if (installerUI != null && installerUI.equals("SILENT") && File.separatorChar == '/') {
						stopCommand = new String[] { (instanceRoot + "/bin/coldfusion_hf"), "stop" };
					} else {
						stopCommand = new String[] { (instanceRoot + "/bin/coldfusion"), "stop" };
					}

					Executes.execStringArray(stopCommand, true, installerProxy);

				}
			}
		}

		// This block runs only when both variables substitute to exactly "true".
		if (installerProxy.substitute("$HOTFIX_APIMANAGER$").equals("true")
				&& installerProxy.substitute("$APIMANAGER_EXISTS$").equals("true")) {
			String apiManagerRootPath = installerProxy.substitute("$APIMANAGER_PATH$");
			String apiManagerInvm = installerProxy.substitute("$APIMANAGER_INVM$");
			if (isWindows.equals("true")) {
				// The API manager service is stopped only when $APIMANAGER_INVM$ contains "false";
				// the analytics and datastore services and stop.bat run in every case.
				if (apiManagerInvm.contains("false")) {
					String[] stopAPIManagerServiceCommand = { "sc", "stop",
							installerProxy.substitute("$HOTFIX_APIMANAGER_SERVICENAME$") };
					Executes.execStringArray(stopAPIManagerServiceCommand, true, installerProxy);
				}

				String[] stopAnalyticsServiceCommand = { "sc", "stop",
						installerProxy.substitute("$HOTFIX_ANALYTICS_SERVICENAME$") };
				Executes.execStringArray(stopAnalyticsServiceCommand, true, installerProxy);

				String[] stopDatastoreServiceCommand = { "sc", "stop",
						installerProxy.substitute("$HOTFIX_DATASTORE_SERVICENAME$") };
				Executes.execStringArray(stopDatastoreServiceCommand, true, installerProxy);

				String[] stopAPIManagerCommand = new String[] { (apiManagerRootPath + "/bin/stop.bat") };
				Executes.execStringArray(stopAPIManagerCommand, true, installerProxy);


			} else {
				if (apiManagerInvm.contains("false")) {
					// Off Windows, processes are found by name and force-killed; only ps lines that
					// also hold the API Manager path ($1) match, so other installs' processes stay.
					String[] APIMcmd = new String[] { "/bin/sh", "-c",
							"ps -ef | grep Groot | grep -F -- \"$1\" | grep -v grep|awk '{print $2}'|xargs kill -9", "sh", apiManagerRootPath };
					Executes.execStringArray(APIMcmd, true, installerProxy);
				}

				// The path goes to sh as $1 rather than into the script text, and grep -F matches
				// it literally, so special characters in the path are not interpreted.
				String[] DScmd = new String[] { "/bin/sh", "-c",
						"ps -ef | grep redis | grep -F -- \"$1\" | grep -v grep|awk '{print $2}'|xargs kill -9", "sh", apiManagerRootPath };
				Executes.execStringArray(DScmd, true, installerProxy);

				String[] AScmd = new String[] { "/bin/sh", "-c",
						"ps -ef | grep elasticsearch | grep -F -- \"$1\" | grep -v grep|awk '{print $2}'|xargs kill -9", "sh", apiManagerRootPath };
				Executes.execStringArray(AScmd, true, installerProxy);

			}

		}

		// Stop ODBC, Jetty and .NET services on Windows; only Jetty on other systems
		String restartOdbc = installerProxy.substitute("$RESTART_ODBC$");
		String restartJetty = installerProxy.substitute("$RESTART_JETTY$");
		String restartDotnet = installerProxy.substitute("$RESTART_DOTNET$");

		// Each restart flag must be non-null and exactly "true" to trigger its stop.
		if (this.isWindows.equals("true")) {

			if ((restartOdbc != null) && (restartOdbc.equals("true"))) {
				String odbcServiceSrvName = "\"" + cfVersion + " ODBC Server\"";
				String odbcServiceAgentName = "\"" + cfVersion + " ODBC Agent\"";
				Executes.execStringArray(new String[] { "sc", "stop", odbcServiceSrvName }, true, installerProxy);
				Executes.execStringArray(new String[] { "sc", "stop", odbcServiceAgentName }, true, installerProxy);
			}

			if ((restartJetty != null) && (restartJetty.equals("true"))) {
				String addOnServiceName = installerProxy.substitute("$JETTY_SERVICENAME$");
				Executes.execStringArray(new String[] { "sc", "stop", addOnServiceName }, true, installerProxy);
				try {
					// Pauses 30 seconds after the Jetty stop request before continuing; an
					// interruption is only printed.
					Thread.sleep(30000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// stop the .NET service
			if((restartDotnet != null) && (restartDotnet.equals("true"))) {
				String dotnetServiceName = "\"" + cfVersion + " .NET Service\"";
				Executes.execStringArray(new String[] {"sc", "stop", dotnetServiceName}, true, installerProxy);
			}
		} else { // non Windows Sys for Jetty Only
			if ((restartJetty != null) && (restartJetty.equals("true"))) {
				String hfJettyScriptPath = installerProxy.substitute("$JETTY_SCRIPT_PATH$");
				// The Jetty stop script runs only if its path variable is set and the file exists,
				// and only then does the 30-second pause apply.
				if ((hfJettyScriptPath != null) && (new File(hfJettyScriptPath).exists())) {
					Executes.execStringArray(new String[] { hfJettyScriptPath, "stop" }, true, installerProxy);

					try {
						Thread.sleep(30000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
