/*
 * Stops the server instances named in the installer's instance list before files are changed, and
 * both install and uninstall run the same stop(). Instance names are mapped to root folders
 * through the server instance XML, and on Windows also to service names. On Windows each instance
 * is stopped through its service if that service is running, otherwise through the bin stop script
 * under its root. After the instances, API Manager components and flagged add-on services are
 * stopped.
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

/**
 * Class that stops the servers
 *
 */
public class ServersStartStopAction extends CustomCodeAction {

	/**
	 * Read once when the action object is built; stop() reuses these values for every instance.
	 */
	String defaultInstName = installerProxy.substitute("$CF_DEF_INST_NAME$"); 
	String isWindows = installerProxy.substitute("$IS_WINDOWS$");
	String cfVersion = installerProxy.substitute("$COLDFUSION_VERSION$");
	
	public String getInstallStatusMessage(){return null;}

	public String getUninstallStatusMessage(){return null;}

	public void install(InstallerProxy ip) throws InstallException {
		stop();
	}

	public void uninstall(UninstallerProxy ip) throws InstallException {
		stop();
	}

	/**
	 * Each stop command is fired through Executes and its result is not checked, so one failed
	 * stop does not keep the later ones from running.
	 */
	protected void stop(){
		String instList = installerProxy.substitute("$INSTANCE_LIST$");
		String servInstXML = installerProxy.substitute("$SERVER_INST_XML$");
		// Maps instance name to instance root folder; each name in the instance list is looked up
		// here.
		Map<String,String> fullServerMaps = InstanceList.getInst(servInstXML);

		// Fallback service name, replaced on Windows when the XML lists a service for the default
		// instance.
		String defaultInstServiceName = cfVersion+" Application Server";
		Map<String,String> instanceServiceMap = null;
		if(isWindows.equals("true")) { //Get the service name from the XML
			// Built only on Windows, and only the Windows branch below reads it.
			instanceServiceMap = InstanceList.getInstanceServiceMap(servInstXML);
			String serviceNameFromXML = instanceServiceMap.get(defaultInstName);
			if(serviceNameFromXML != null)
				defaultInstServiceName = serviceNameFromXML;
		}

		// StringTokenizer drops empty tokens, so "cfusion,,inst2" yields just "cfusion" and
		// "inst2".
		StringTokenizer tokens = new StringTokenizer(instList, ",");
		while(tokens.hasMoreElements()) {
			String inst = (String) tokens.nextElement();
			String instanceRoot = fullServerMaps.get(inst);

			// Instances whose root folder is not on disk are skipped without any stop attempt.
			if(new File(instanceRoot).exists()) {
				if(isWindows.equals("true")) {
					String serviceName = instanceServiceMap.get(inst);
					// The default instance always uses the default service name; another instance
					// with no XML entry gets the default name plus its own name, e.g. "inst2"
					// gives the quoted "<default> inst2".
					if(inst.equals(defaultInstName))
						serviceName = "\"" + defaultInstServiceName + "\"";
					else if(serviceName == null || serviceName.trim().isEmpty())
						serviceName = "\"" + defaultInstServiceName + " " + inst + "\"";
					String[] stopServiceCommand = { "sc", "stop", serviceName };
					String[] qcServiceCommand = { "sc", "qc", serviceName };
					boolean isServiceRunning = true;

					// sc qc tells whether the service is registered at all; sc query is only tried
					// when it is.
					boolean isServiceExists = Executes.isServiceExists(qcServiceCommand, instanceRoot, installerProxy);
					if(isServiceExists){
						String[] queryServiceCommand = { "sc", "query", serviceName };
						isServiceRunning = Executes.isServiceRunning(queryServiceCommand, installerProxy);
						// The running state before install is saved per instance, e.g.
						// $inst2PRE_INST_TIME_SVC_RUNNING$ for "inst2".
						if(isServiceRunning)
							installerProxy.setVariable("$"+inst+"PRE_INST_TIME_SVC_RUNNING$", "true");
						else
							installerProxy.setVariable("$"+inst+"PRE_INST_TIME_SVC_RUNNING$", "false");
					}
					else{
						installerProxy.setVariable("$"+inst+"PRE_INST_TIME_SVC_RUNNING$", "false");
						isServiceRunning = false;
					}
					
					// A running service is stopped with sc; an instance with no service, or whose
					// service is stopped, still gets its stop script, since it may be running
					// outside a service.
					if(isServiceRunning)
						Executes.execStringArray(stopServiceCommand, true, installerProxy);
					else{
						String[] stopCommand = {instanceRoot + "/bin/coldfusion", "stop" };
						Executes.execStringArray(stopCommand, true, installerProxy);
					}
				}
				else{
					String installerUI = installerProxy.substitute("$INSTALLER_UI$");
					String[] stopCommand = null; 
					// A silent install on a '/'-separator system uses the coldfusion_hf script
					// instead of the regular one.
					if ( installerUI!= null && installerUI.equals("SILENT") && File.separatorChar == '/')
						stopCommand = new String[] {instanceRoot + "/bin/coldfusion_hf", "stop" };
					else
						stopCommand = new String[] {instanceRoot + "/bin/coldfusion", "stop" };
					Executes.execStringArray(stopCommand, true, installerProxy);
				}
			}
		}

		//If the API Manager hotfix applies and the API Manager exists, then stop the API Manager, Data store and Analytics service 
		if(installerProxy.substitute("$HOTFIX_APIMANAGER$").equals("true") && installerProxy.substitute("$APIMANAGER_EXISTS$").equals("true")) {
			String apiManagerRootPath = installerProxy.substitute("$APIMANAGER_PATH$");
			String apiManagerInvm = installerProxy.substitute("$APIMANAGER_INVM$");
			if(isWindows.equals("true")) { // On Windows
				// A contains test rather than equals, so any value holding "false" counts as
				// non-INVM.
				if (apiManagerInvm.contains("false")) {              // Stop the API Manager service only for a non-INVM API Manager.
					String[] stopAPIManagerServiceCommand = { "sc", "stop", installerProxy.substitute("$HOTFIX_APIMANAGER_SERVICENAME$")};
					Executes.execStringArray(stopAPIManagerServiceCommand, true, installerProxy);
				}
				String[] stopAnalyticsServiceCommand = { "sc", "stop", installerProxy.substitute("$HOTFIX_ANALYTICS_SERVICENAME$")};
				Executes.execStringArray(stopAnalyticsServiceCommand, true, installerProxy);
				String[] stopDatastoreServiceCommand = { "sc", "stop", installerProxy.substitute("$HOTFIX_DATASTORE_SERVICENAME$")};
				Executes.execStringArray(stopDatastoreServiceCommand, true, installerProxy);
				// The stop script runs after all three sc stop calls.
				Executes.execStringArray(new String [] { apiManagerRootPath + "/bin/stop.bat" }, true, installerProxy);
			}
			else { // On Unix
				if (apiManagerInvm.contains("false")) {              // Kill the API Manager process only for a non-INVM API Manager.
					// Kills by matching process names in ps output, only on lines that also hold the
					// API Manager path ($1); grep -v grep keeps the grep process itself out of the list.
					String[] APIMcmd = { "/bin/sh", "-c", "ps -ef | grep Groot | grep -F -- \"$1\" | grep -v grep|awk '{print $2}'|xargs kill -9", "sh", apiManagerRootPath };
					Executes.execStringArray(APIMcmd, true, installerProxy);
				}
				// The data store and analytics processes are killed whether or not the API Manager
				// is INVM; "sh" fills $0, so the path arrives as $1 and grep -F matches it as
				// literal text.
				String[] DScmd = { "/bin/sh", "-c", "ps -ef | grep redis | grep -F -- \"$1\" | grep -v grep|awk '{print $2}'|xargs kill -9", "sh", apiManagerRootPath };
				Executes.execStringArray(DScmd, true, installerProxy);
				String[] AScmd = { "/bin/sh", "-c", "ps -ef | grep elasticsearch | grep -F -- \"$1\" | grep -v grep|awk '{print $2}'|xargs kill -9", "sh", apiManagerRootPath };
				Executes.execStringArray(AScmd, true, installerProxy);
			}
		}

		//If any other hotfix is applied, then stop that particular service
		String restartOdbc = installerProxy.substitute("$RESTART_ODBC$");
		String restartJetty = installerProxy.substitute("$RESTART_JETTY$");
		String restartDotnet = installerProxy.substitute("$RESTART_DOTNET$");
		if(isWindows.equals("true")) {
			if((restartOdbc != null) && (restartOdbc.equals("true"))) {
				// These names are built from the version and quoted like the default service name,
				// not read from installer variables.
				String odbcServiceSrvName = "\"" + cfVersion + " ODBC Server\"";
				String odbcServiceAgentName = "\"" + cfVersion + " ODBC Agent\"";
				Executes.execStringArray(new String[] { "sc", "stop", odbcServiceSrvName }, true, installerProxy);
				Executes.execStringArray(new String[] { "sc", "stop", odbcServiceAgentName }, true, installerProxy);
			}

			if((restartJetty != null) && (restartJetty.equals("true"))) {
				String addOnServiceName = installerProxy.substitute("$JETTY_SERVICENAME$");
				Executes.execStringArray(new String[] { "sc", "stop", addOnServiceName }, true, installerProxy);
				try {
					// A 30000 ms pause follows the stop request; an interrupt is only printed, and
					// stop() carries on.
					Thread.sleep(30000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			if((restartDotnet != null) && (restartDotnet.equals("true"))) {
				String dotnetServiceName = "\"" + cfVersion + " .NET Service\"";
				Executes.execStringArray(new String[] { "sc", "stop", dotnetServiceName }, true, installerProxy);
			}
		}
		else {
			if((restartJetty != null) && (restartJetty.equals("true"))) {
				String hfJettyScriptPath = installerProxy.substitute("$JETTY_SCRIPT_PATH$");
				// A missing or empty script path makes the Unix add-on stop do nothing, with no
				// wait.
				if(hfJettyScriptPath != null && new File(hfJettyScriptPath).exists()) {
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
