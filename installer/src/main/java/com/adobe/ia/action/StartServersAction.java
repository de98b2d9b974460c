/*
 * Runs as an installer custom action that, on install and on uninstall alike, refreshes server
 * packages and starts servers. Both entry points compare the installer type with the J2EE
 * constant. On a match they take a short path that updates one instance's packages and hands the
 * jetty folder to its runtime user. Otherwise startServers runs: it may start the API manager and
 * its helper services, hands over the jetty folder, starts every listed instance, then starts
 * optional extra services and the jetty script.
 */
package com.adobe.ia.action;

import com.adobe.utils.CopyUtils;
import com.adobe.utils.Executes;
import com.adobe.utils.InstanceList;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.CustomError;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;
import java.util.Map;
import java.util.StringTokenizer;

public class StartServersAction extends CustomCodeAction {
	/**
	 * Resolved once, when the action object is built. It is compared with j2eeConst in install,
	 * uninstall and jeeServerActions to choose the path.
	 */
	String installerType = installerProxy.substitute("$INSTALLER_TYPE_1$");
	String j2eeConst = installerProxy.substitute("$J2EE_CONST$");
	/**
	 * Lower-cased so the contains check in jeeServerActions finds Windows in any letter case.
	 */
	String osName = System.getProperty("os.name").toLowerCase();

	public String getInstallStatusMessage() {
		return null;
	}

	public String getUninstallStatusMessage() {
		return null;
	}

	public void install(InstallerProxy installer) throws InstallException {
		if (j2eeConst.equals(installerType)) {
			jeeServerActions();
		} else {
			startServers();
		}
	}

	/**
	 * Uninstall takes the same branch as install, so servers are started again after either
	 * operation.
	 */
	public void uninstall(UninstallerProxy uninstaller) throws InstallException {
		if (j2eeConst.equals(installerType)) {
			jeeServerActions();
		} else {
			startServers();
		}
	}

	/**
	 * Runs only the package update and the jetty hand-over, for the single root in
	 * CF_INSTANCE_ROOT. The instance loop and the service starts of startServers are left out.
	 */
	public void jeeServerActions() {
		if (j2eeConst.equals(installerType)) {
			String instanceRoot = installerProxy.substitute("$CF_INSTANCE_ROOT$");
			// The felix cache under the instance root is deleted before the package update.
			// startServers does the same for each instance before starting it.
			CopyUtils.deleteDir(instanceRoot + "/bin/felix-cache");
			String[] updatePackagesCommand = null;
			// The check uses the lower-cased os.name field, not the IS_WINDOWS variable that the
			// jetty step below reads.
			if (osName.contains("windows")) {
				updatePackagesCommand = new String[] { (instanceRoot + "/bin/cfpm.bat"), "update", "packages" };
			}
			else {
				updatePackagesCommand = new String[] { (instanceRoot + "/bin/cfpm.sh"), "update", "packages" };
			}
			// A failed update is only logged through the CustomError service and does not stop the
			// jetty hand-over below. A failure while getting or using that service is printed as a
			// stack trace.
			try {
				Executes.execStringArray(updatePackagesCommand, true, installerProxy);
			} catch (Throwable e) {
				if (installerProxy != null) {
					CustomError customMsg;
					try {
						customMsg = (CustomError)installerProxy.getService(com.zerog.ia.api.pub.CustomError.class);
						customMsg.setLogDescription("Error while updating packages." + e.getLocalizedMessage());
						customMsg.log();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			} 
		}

		// Hand the jetty folder over to the jetty runtime user
		String isWindows = installerProxy.substitute("$IS_WINDOWS$");
		// Only hosts where IS_WINDOWS is not exactly "true" run chown. Any other value counts as
		// Unix.
		if (!isWindows.equals("true")) {
			String jettyPath = installerProxy.substitute("$JETTY_PATH$");
			String jettyRuntimeUser = installerProxy.substitute("$JETTY_RUNTIME_USER$");
			if (jettyPath != null && new File(jettyPath).exists()) {
				// Makes the runtime user the owner of the whole jetty tree. This runs only when
				// JETTY_PATH names an existing file or folder.
				Executes.execStringArray(new String[] { "chown", "-R", jettyRuntimeUser, jettyPath }, false, installerProxy);
			}
		}
	}

	/**
	 * Each step reads installer variables through substitute. The instance list is
	 * comma-separated, and each name is resolved to its root directory through the server instance
	 * XML.
	 */
	public void startServers() {
		String instList = installerProxy.substitute("$INSTANCE_LIST$");
		String defaultInstName = installerProxy.substitute("$CF_DEF_INST_NAME$");
		String cfVersion = installerProxy.substitute("$COLDFUSION_VERSION$");
		String isWindows = installerProxy.substitute("$IS_WINDOWS$");

		//starting APIManager services
		if(installerProxy.substitute("$HOTFIX_APIMANAGER$").equals("true") && installerProxy.substitute("$APIMANAGER_EXISTS$").equals("true")) {
			// Reached only when both the hotfix and the exists variables for the API manager are
			// exactly "true".
			String apiManagerRootPath = installerProxy.substitute("$APIMANAGER_PATH$");
			String redisserverPath = apiManagerRootPath + "/database/datastore/redis-server";
			String analyticsserverPath = apiManagerRootPath + "/database/analytics/bin/elasticsearch";
			String apiManagerInvm = installerProxy.substitute("$APIMANAGER_INVM$");
			// The empty defaults make a service that is never started count as not running in the
			// checks below.
			String dsRunning = "", asRunning = "";
			boolean dsUP = false, asUP = false;
			String analyticsServiceName = installerProxy.substitute("$HOTFIX_ANALYTICS_SERVICENAME$");
			String redisServiceName = installerProxy.substitute("$HOTFIX_DATASTORE_SERVICENAME$");
			if(isWindows.equals("true")) {
				// Each description is queried once, before the loop. If the output contains
				// "service does not exist", that service is never started and does not hold the
				// loop open.
				String analyticsserviceDescription = Executes.execStringArray(new String [] {"sc", "qdescription", analyticsServiceName}, true, installerProxy);
				String redisserviceDescription = Executes.execStringArray(new String [] {"sc", "qdescription", redisServiceName}, true, installerProxy);
				// The loop ends when every existing service's last sc start output contains
				// "running", or after 15000 ms. With one service missing, only the other one is
				// retried.
				long startTime = System.currentTimeMillis();
				// Retried until each service that exists reports running, or for 15 seconds.
				do {
					if(!analyticsserviceDescription.contains("service does not exist")) {
						String [] startAnalyticsServiceCommand = { "sc", "start", analyticsServiceName };
						asRunning = Executes.execStringArray(startAnalyticsServiceCommand, true, installerProxy);
					}
					if(!redisserviceDescription.contains("service does not exist")) {
						String [] startDatastoreServiceCommand = { "sc", "start", redisServiceName };
						dsRunning = Executes.execStringArray(startDatastoreServiceCommand, true, installerProxy);
					}
				} while ((!asRunning.contains("running") && !analyticsserviceDescription.contains("service does not exist") || !dsRunning.contains("running") && !redisserviceDescription.contains("service does not exist")) && (System.currentTimeMillis() - startTime < 15000));

				// Each flag becomes true whenever its sc output contains "running". The executable
				// file checks only give a second route to the same result.
				if(new File(redisserverPath + ".exe").exists() && (dsRunning.toLowerCase().contains("running"))) {
					dsUP = true;
				}
				if(new File(analyticsserverPath + ".bat").exists() && (asRunning.toLowerCase().contains("running"))) {
					asUP = true;
				}
				if(dsRunning.toLowerCase().contains("running")) {
					dsUP = true;
				}
				if(asRunning.toLowerCase().contains("running")) {
					asUP = true;
				}
				// The manager service starts only when both helpers are up and APIMANAGER_INVM
				// contains "false". Example: if the analytics service does not exist, asRunning
				// stays empty, asUP stays false, and this start is skipped.
				if(dsUP && asUP && apiManagerInvm.contains("false")) {
					Executes.execStringArray(new String [] {"sc", "start", installerProxy.substitute("$HOTFIX_APIMANAGER_SERVICENAME$")}, true, installerProxy);
				}

				// In that case the manager is still started here, provided bin\apimanager.exe
				// exists. A missing helper therefore does not block the manager.
				if(redisserviceDescription.contains("service does not exist") || analyticsserviceDescription.contains("service does not exist")) {
					if(new File(apiManagerRootPath + File.separator + "bin\\apimanager.exe").exists()) {
						Executes.execStringArray(new String [] {"sc", "start", installerProxy.substitute("$HOTFIX_APIMANAGER_SERVICENAME$")}, true, installerProxy);
					}
				}

			} else {
				String installerUI = installerProxy.substitute("$INSTALLER_UI$");
				String installFromCommand = installerProxy.substitute("$COMMAND_INSTALL$");
				String apimserverPath = apiManagerRootPath+"/bin/apimanager";
				String ASExists = installerProxy.substitute("$ANALYTICS_EXISTS$");
				String DSExists = installerProxy.substitute("$DATASTORE_EXISTS$");
				String DScmd = apiManagerRootPath + File.separator + "database/datastore/apimdatastore";
				String DScmdhf = apiManagerRootPath + File.separator + "database/datastore/apimdatastore_hf";
				String AScmd = apiManagerRootPath + File.separator + "database/analytics/bin/apimanalytics";
				String AScmdhf = apiManagerRootPath + File.separator + "database/analytics/bin/apimanalytics_hf";
				// Silent, non-command installs on a '/' file system other than macOS start the _hf
				// script. Example: UI SILENT, COMMAND_INSTALL false on Linux runs
				// apimanalytics_hf. Otherwise the plain script runs only if ANALYTICS_EXISTS
				// contains "true".
				if(installerUI != null && installerUI.equals("SILENT") && File.separatorChar == '/' && (installFromCommand != null && !installFromCommand.equalsIgnoreCase("true")) && !System.getProperty("os.name").contains("Mac")) {
					Executes.execStringArray(new String[] { AScmdhf, "start" }, true, installerProxy);
				}else if(ASExists.contains("true")) {
					Executes.execStringArray(new String[] { AScmd, "start" }, true, installerProxy);
				}
				// Same choice for the datastore, gated by DATASTORE_EXISTS in the fallback case.
				if(installerUI != null && installerUI.equals("SILENT") && File.separatorChar == '/' && (installFromCommand != null && !installFromCommand.equalsIgnoreCase("true")) && !System.getProperty("os.name").contains("Mac")) {
					Executes.execStringArray(new String[] { DScmdhf, "start" }, true, installerProxy);
				}else if(DSExists.contains("true")) {
					Executes.execStringArray(new String[] { DScmd, "start" }, true, installerProxy);
				}
				// On macOS the manager script runs as the user named in
				// HOTFIX_APIMANAGER_MACRUNUSER, through sudo -u.
				if(new File(apimserverPath).exists() && apiManagerInvm.contains("false") && System.getProperty("os.name").contains("Mac")) {
					String macRunUser = installerProxy.substitute("$HOTFIX_APIMANAGER_MACRUNUSER$");
					Executes.execStringArray(new String [] {"sudo", "-u", macRunUser, (apiManagerRootPath + File.separator + "bin/apimanager"),"start"}, true, installerProxy);
				}
				// Non-macOS hosts use the same silent, non-command test to choose apimanager_hf
				// over apimanager. Both need bin/apimanager to exist and APIMANAGER_INVM to
				// contain "false".
				if(installerUI != null && installerUI.equals("SILENT") && File.separatorChar == '/' && (installFromCommand != null && !installFromCommand.equalsIgnoreCase("true")) && new File(apimserverPath).exists() && apiManagerInvm.contains("false") && !System.getProperty("os.name").contains("Mac")) {
					Executes.execStringArray(new String [] {(apiManagerRootPath+ File.separator + "/bin/apimanager_hf"),"start"}, true, installerProxy);
				}else if(new File(apimserverPath).exists() && apiManagerInvm.contains("false") && !System.getProperty("os.name").contains("Mac")) {
					Executes.execStringArray(new String [] {(apiManagerRootPath+ File.separator + "/bin/apimanager"),"start"}, true, installerProxy);
				}
			}
		}
		
		// Hand the jetty folder over to the jetty runtime user
		if (!isWindows.equals("true")) {
			String jettyPath = installerProxy.substitute("$JETTY_PATH$");
			String jettyRuntimeUser = installerProxy.substitute("$JETTY_RUNTIME_USER$");
			if (jettyPath != null && new File(jettyPath).exists()) {
				Executes.execStringArray(new String[] { "chown", "-R", jettyRuntimeUser, jettyPath }, false, installerProxy);
			}
		}
		
		// Instance roots are looked up in this map by name inside the loop below.
		String servInstXML = installerProxy.substitute("$SERVER_INST_XML$");
		Map<String, String> fullServerMaps = InstanceList.getInst(servInstXML);
		boolean isProcessRunningAsRoot = false;
		// The start script to use depends on whether the installer runs as root.
		if (!isWindows.equals("true")) {
			// id -u prints 0 for root. The output is trimmed before comparing, so a trailing
			// newline does not matter.
			String executionResult=Executes.execStringArray(new String[] { "id", "-u" }, true, installerProxy);
			if (executionResult != null && executionResult.trim().equals("0") ) {
				isProcessRunningAsRoot = true;
			}
		}
		Map<String, String> instanceServiceMap = null;
		// The default instance's Windows service name is the version plus " Application Server",
		// unless the XML maps that instance to a service name.
		String defaultInstServiceName = cfVersion + " Application Server";
		if (isWindows.equals("true")) {
			instanceServiceMap = InstanceList.getInstanceServiceMap(servInstXML);
			String serviceNameFromXML = instanceServiceMap.get(defaultInstName);
			if (serviceNameFromXML != null) {
				defaultInstServiceName = serviceNameFromXML;
			}
		}
		// Instances are handled in list order. StringTokenizer skips empty entries, so "a,,b"
		// yields a and b.
		StringTokenizer tokens = new StringTokenizer(instList, ",");
		while (tokens.hasMoreElements()) {
			String inst = (String) tokens.nextElement();
			String instanceRoot = fullServerMaps.get(inst);
			String[] startCommand = null;
			String[] updatePackagesCommand = null;
			//Silent non-command installs on Unix start the server through the coldfusion_hf script
			String installerUI = installerProxy.substitute("$INSTALLER_UI$");
			String installFromCommand = installerProxy.substitute("$COMMAND_INSTALL$");
			CopyUtils.deleteDir(instanceRoot + "/bin/felix-cache");
			// Root on Unix always uses bin/coldfusion. Otherwise a silent, non-command install on
			// a '/' file system uses coldfusion_hf, and every other case uses coldfusion.
			if(isProcessRunningAsRoot && !isWindows.equals("true")){
				startCommand = new String[] { (instanceRoot + "/bin/coldfusion"), "start" };
			}else{
				if(installerUI != null && installerUI.equals("SILENT") && File.separatorChar == '/' && (installFromCommand != null && !installFromCommand.equalsIgnoreCase("true"))){
					startCommand = new String[] { (instanceRoot + "/bin/coldfusion_hf"), "start" };
				}else{
					startCommand = new String[] { (instanceRoot + "/bin/coldfusion"), "start" };
				}
			}
			
			if (isWindows.equals("true")) {
				updatePackagesCommand = new String[] { (instanceRoot + "/bin/cfpm.bat"), "update", "packages" };
				try {
					Executes.execStringArray(updatePackagesCommand, true, installerProxy);
				} catch (Throwable e) {
					if (installerProxy != null) {
						CustomError customMsg;
						try {
							customMsg = (CustomError)installerProxy.getService(com.zerog.ia.api.pub.CustomError.class);
							customMsg.setLogDescription("Error while updating packages." + e.getLocalizedMessage());
							customMsg.log();
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					}
				} 
				// A name from the XML is used unless the instance is the default one. Example:
				// version "V", default "cfusion", unmapped instance "x" gives "V Application
				// Server x" in quotes, while "cfusion" gives "V Application Server" in quotes.
				String serviceName = instanceServiceMap.get(inst);
				if (inst.equals(defaultInstName)) {
					serviceName = ("\"" + defaultInstServiceName + "\"");
				} else if (serviceName == null) {
					serviceName = ("\"" + defaultInstServiceName + " " + inst + "\"");
				}
				String serviceDescription = Executes.execStringArray(new String[] { "sc", "qdescription", serviceName }, true, installerProxy);
				// When no Windows service of that name exists, the instance is started through its
				// own start script instead of sc start.
				if (serviceDescription.contains("service does not exist")) {
					Executes.execStringArray(startCommand, false, installerProxy);
				}
				else {
					String[] startServiceCommand = { "sc", "start", serviceName };
					Executes.execStringArray(startServiceCommand, false, installerProxy);
				}
			}
			else {
				// On Unix the package update always comes before the start script. A failed update
				// is logged the same way as on Windows.
				updatePackagesCommand = new String[] { (instanceRoot + "/bin/cfpm.sh"), "update", "packages" };
				try {
					Executes.execStringArray(updatePackagesCommand, true, installerProxy);
				} catch (Throwable e) {
					if (installerProxy != null) {
						CustomError customMsg;
						try {
							customMsg = (CustomError)installerProxy.getService(com.zerog.ia.api.pub.CustomError.class);
							customMsg.setLogDescription("Error while updating packages." + e.getLocalizedMessage());
							customMsg.log();
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					}
				} 
				Executes.execStringArray(startCommand, false, installerProxy);
			}

			//Short pause between instance starts
			try {
				// Waits 1.5 seconds between instances. An interruption ends the wait early, and
				// the loop goes on.
				Thread.sleep(1500l);
			} catch (InterruptedException ex) {
			}
		}
		// These extra services exist only on Windows, and each one starts only when its RESTART
		// variable is exactly "true".
		if (isWindows.equals("true")) {
			String restartOdbc = installerProxy.substitute("$RESTART_ODBC$");
			String restartJetty = installerProxy.substitute("$RESTART_JETTY$");
			String restartDotnet = installerProxy.substitute("$RESTART_DOTNET$");
			if (restartOdbc != null && restartOdbc.equals("true")) {
				String odbcServiceSrvName = "\"" + cfVersion + " ODBC Server\"";
				String odbcServiceAgentName = "\"" + cfVersion + " ODBC Agent\"";
				Executes.execStringArray(new String[] { "sc", "start", odbcServiceSrvName }, false, installerProxy);
				Executes.execStringArray(new String[] { "sc", "start", odbcServiceAgentName }, false, installerProxy);
			}
			if (restartJetty != null && restartJetty.equals("true")) {
				String addOnServiceName = installerProxy.substitute("$JETTY_SERVICENAME$");
				Executes.execStringArray(new String[] { "sc", "start", addOnServiceName }, false, installerProxy);
			}
			if (restartDotnet != null && restartDotnet.equals("true")) {
				String dotnetServiceName = "\"" + cfVersion + " .NET Service\"";
				Executes.execStringArray(new String[] { "sc", "start", dotnetServiceName }, false, installerProxy);
			}
		}
		// Start jetty, through the jetty_hf script for silent non-command installs on Unix
		String hfJettyScriptPath = installerProxy.substitute("$JETTY_SCRIPT_PATH$");
		// Skipped when JETTY_SCRIPT_PATH is null or does not name an existing file.
		if (hfJettyScriptPath != null && new File(hfJettyScriptPath).exists()) {
			String hfJettyScriptPathToUse = "";
			String[] updatePackagesCommand = null;
			String installerUI = installerProxy.substitute("$INSTALLER_UI$");
			String installFromCommand = installerProxy.substitute("$COMMAND_INSTALL$");
			// replace drops every "_hf" in the path. Example: ".../jetty_hf" becomes ".../jetty".
			// Root on Unix and all non-silent or command installs use that plain script.
			if(isProcessRunningAsRoot && !isWindows.equals("true")){
				//Running as root: use the plain script
				hfJettyScriptPathToUse = hfJettyScriptPath.replace("_hf","");
			}else{
				if(installerUI != null && installerUI.equals("SILENT") && File.separatorChar == '/' && (installFromCommand != null && !installFromCommand.equalsIgnoreCase("true"))){
					hfJettyScriptPathToUse = hfJettyScriptPath;
				}else{
					hfJettyScriptPathToUse = hfJettyScriptPath.replace("_hf","");
				}
			}
			// Only silent, non-command installs on a '/' file system that are not running as root
			// keep the _hf path unchanged.
			Executes.execStringArray(new String[] { hfJettyScriptPathToUse, "start" }, false, installerProxy);
		}
	}
}
