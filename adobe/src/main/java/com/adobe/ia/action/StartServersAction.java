/*
 * Starts server instances and their helper services at the end of an installer run. All settings
 * come from installerProxy.substitute, and every external command runs through
 * Executes.execStringArray. When $INSTALLER_TYPE_1$ equals $J2EE_CONST$, jeeServerActions clears a
 * cache folder, runs the package update script and, off Windows, hands the $JETTY_PATH$ tree to
 * its runtime user. Otherwise startServers runs in order: the optional API manager datastore,
 * analytics and manager services, the same ownership fix, then each instance in $INSTANCE_LIST$,
 * then optional Windows add-on services, and last the script named by $JETTY_SCRIPT_PATH$.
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

/**
 * Installer custom action whose install and uninstall entry points do the same work.
 */
public class StartServersAction extends CustomCodeAction {

	/**
	 * These field initializers run when the action object is built and use the inherited
	 * installerProxy, not the proxy passed to install, so later changes to these variables are not
	 * seen.
	 */
	String installerType = installerProxy.substitute("$INSTALLER_TYPE_1$");
	String j2eeConst = installerProxy.substitute("$J2EE_CONST$");
	/**
	 * Lower-cased so the "windows" test in jeeServerActions matches any capitalisation, e.g.
	 * "Windows Server" becomes "windows server"; the rest of the class tests $IS_WINDOWS$ instead.
	 */
	String osName = System.getProperty("os.name").toLowerCase();

	@Override
	public String getInstallStatusMessage() {
		return null;
	}

	@Override
	public String getUninstallStatusMessage() {
		return null;
	}

	@Override
	public  void  install(InstallerProxy installer) throws InstallException {
		// Exact string equality picks the path; any other installer type, including an empty
		// value, goes to startServers.
		if (j2eeConst.equals(installerType)){
			jeeServerActions();
		}else{
			startServers();
		}
	}

	@Override
	public void uninstall(UninstallerProxy uninstaller) throws InstallException {
		// Uninstall dispatches exactly like install, so the same start actions also run when
		// uninstalling.
		if (j2eeConst.equals(installerType)){
			jeeServerActions();
		}else{
			startServers();
		}
	}
	
	/**
	 * The installer-type check is repeated here, so a direct call for another installer type skips
	 * the cache and package steps and only does the ownership fix.
	 */
	public void jeeServerActions(){
		//Action if the J2EE installer is used
		if (j2eeConst.equals(installerType)){
			String instanceRoot = installerProxy.substitute("$CF_INSTANCE_ROOT$");

			// deleting the felix-cache folder
			CopyUtils.deleteDir(instanceRoot + "/bin/felix-cache");

			// The package update runs before anything is started; the script is chosen by the
			// lower-cased os.name, .bat on Windows and .sh elsewhere.
			String[] updatePackagesCommand = null;

			if (osName.contains("windows")) {
				updatePackagesCommand = new String[] { instanceRoot + "/bin/cfpm.bat", "update", "packages" };
			} else {
				updatePackagesCommand = new String[] { instanceRoot + "/bin/cfpm.sh", "update", "packages" };
			}
			try {
				// Any Throwable from the update is caught and only logged, so a failed update
				// never stops the ownership step below.
				Executes.execStringArray(updatePackagesCommand, true, installerProxy);
			} catch (Throwable e) {

				if (installerProxy != null) {
					try {
						// Logging goes through the installer's CustomError service; the message is
						// appended to "Error while updating packages." with no space between them.
						// If getting or using that service fails, the stack trace is printed and
						// the method carries on.
						CustomError customMsg = (CustomError) installerProxy.getService(CustomError.class);
						customMsg.setLogDescription("Error while updating packages." + e.getLocalizedMessage());
						customMsg.log();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			}
		}
		
		// Only the exact text "true" counts as Windows; any other value takes the Unix path.
		String isWindows = installerProxy.substitute("$IS_WINDOWS$");
		
		if(!isWindows.equals("true")) {
			String jettyPath = installerProxy.substitute("$JETTY_PATH$");
			String jettyRuntimeUser = installerProxy.substitute("$JETTY_RUNTIME_USER$");
			
			// The chown is skipped when the variable resolves to null or to a path that does not
			// exist.
			if(jettyPath!=null && new File(jettyPath).exists()) {
				Executes.execStringArray(new String[] {"chown", "-R", jettyRuntimeUser, jettyPath}, false, installerProxy);				
			}
		}
	}
	
	/**
	 * The steps below run in a fixed order: API manager services, ownership fix, root check,
	 * per-instance start, Windows add-on services, then the final script.
	 */
	public void startServers() {
        String instList=installerProxy.substitute("$INSTANCE_LIST$");
		String defaultInstName = installerProxy.substitute("$CF_DEF_INST_NAME$");
		String cfVersion = installerProxy.substitute("$COLDFUSION_VERSION$");
		String isWindows = installerProxy.substitute("$IS_WINDOWS$");

		//APIM & CF
		if(installerProxy.substitute("$HOTFIX_APIMANAGER$").equals("true")) {
	        if(installerProxy.substitute("$APIMANAGER_EXISTS$").equals("true")) {
	            String apiManagerRootPath = installerProxy.substitute("$APIMANAGER_PATH$");
	            // Base paths without an extension; the Windows branch appends ".exe" or ".bat"
	            // before testing them.
	            String redisserverPath = apiManagerRootPath +  "/database/datastore/redis-server";
	            String analyticsserverPath = apiManagerRootPath +  "/database/analytics/bin/elasticsearch";
	            String apiManagerInvm = installerProxy.substitute("$APIMANAGER_INVM$");
	            //APIM
	            String dsRunning = "";
	            String asRunning = "";
	            boolean dsUP = false;
	            boolean asUP = false;

	            String analyticsServiceName = installerProxy.substitute("$HOTFIX_ANALYTICS_SERVICENAME$");
	            String redisServiceName = installerProxy.substitute("$HOTFIX_DATASTORE_SERVICENAME$");
				// For windows, start APIM after DS and AS start
	            if (isWindows.equals("true")){
	            	

	            	//Check if the DS or AS service exists
	            	String analyticsserviceDescription = Executes.execStringArray(new String[] {"sc", "qdescription", analyticsServiceName}, true,  installerProxy);
	            	// The saved sc qdescription output decides, here and after the loop, whether
	            	// each service is treated as installed: it counts as installed unless the
	            	// output contains "service does not exist".
	            	String redisserviceDescription = Executes.execStringArray(new String[] {"sc", "qdescription", redisServiceName}, true,  installerProxy);
	            	
	                // Start of the 15000 ms window that bounds the polling loop.
	                long startTime = System.currentTimeMillis();

	                // Each pass re-sends sc start and overwrites asRunning and dsRunning with the
	                // newest reply, so the checks after the loop see only the last output. If the
	                // analytics service is not installed, asRunning stays "" and only the
	                // datastore reply decides when the loop ends.
	                while (true) {
	                	//Check if the service is installed before starting it
	                	if (!(analyticsserviceDescription.contains("service does not exist"))){
	                		String[] startAnalyticsServiceCommand = {"sc", "start", analyticsServiceName};
	                		asRunning = Executes.execStringArray(startAnalyticsServiceCommand, true, installerProxy);
	                	}
	                	//Check if the service is installed before starting it
	                	if(!(redisserviceDescription.contains("service does not exist"))){
	                		String[] startDatastoreServiceCommand = {"sc", "start", redisServiceName};
	                		dsRunning = Executes.execStringArray(startDatastoreServiceCommand, true, installerProxy);
	                	}
	                
	                    // Polls until the start output of each service that exists contains
	                    // "running", or until 15000 ms have passed since startTime.
	                    if ((!(asRunning.contains("running")) && !(analyticsserviceDescription.contains("service does not exist")) || !(dsRunning.contains("running")) && !(redisserviceDescription.contains("service does not exist")))&&((System.currentTimeMillis() - startTime) < 15000)) {
	                    	continue;
	                    }
	                    break;
	                }
	                // Lower-casing makes these tests case-insensitive, unlike the loop's exit
	                // test, which looks for "running" as written.
	                if ((new File(redisserverPath+".exe").exists()) && (dsRunning.toLowerCase().contains("running"))) {
	                    dsUP = true;
	                }
	                if ((new File(analyticsserverPath+".bat").exists()) && (asRunning.toLowerCase().contains("running"))) {
	                    asUP = true;
	                }
	                
	                //If DS or AS is present and they are started successfully.
	                if(dsRunning.toLowerCase().contains("running")){
	                	dsUP = true;
	                }
	                if(asRunning.toLowerCase().contains("running")){
	                	asUP = true;
	                }

	                //Start APIM service only if DS and AS services are running and APIM is not in VM
	                if (dsUP && asUP && apiManagerInvm.contains("false")) {
	                    String[] startAPIManagerServiceCommand = {"sc", "start", installerProxy.substitute("$HOTFIX_APIMANAGER_SERVICENAME$")};
	                    Executes.execStringArray(startAPIManagerServiceCommand, true, installerProxy);
	                }
	                
	                //If DS or AS service is not present and APIM is installed, start the APIM service
	                if((redisserviceDescription.contains("service does not exist") || (analyticsserviceDescription.contains("service does not exist"))) && (new File(apiManagerRootPath+ File.separator + "bin\\apimanager.exe").exists())){
	            		String[] startAPIManagerServiceCommand = {"sc", "start", installerProxy.substitute("$HOTFIX_APIMANAGER_SERVICENAME$")};
	                    Executes.execStringArray(startAPIManagerServiceCommand, true, installerProxy);
	            	}

	            }
	            else {
					// Unix and Mac branch: scripts are run directly instead of through services.
					String installerUI = installerProxy.substitute("$INSTALLER_UI$");
					String installFromCommand = installerProxy.substitute("$COMMAND_INSTALL$");
	                String apimserverPath = apiManagerRootPath +  "/bin/apimanager";
	                String ASExists = installerProxy.substitute("$ANALYTICS_EXISTS$");
	                String DSExists = installerProxy.substitute("$DATASTORE_EXISTS$");
	                String DScmd = apiManagerRootPath + File.separator + "database/datastore/apimdatastore";
					String DScmdhf = apiManagerRootPath + File.separator + "database/datastore/apimdatastore_hf";
	                String AScmd = apiManagerRootPath + File.separator + "database/analytics/bin/apimanalytics";
					String AScmdhf = apiManagerRootPath + File.separator + "database/analytics/bin/apimanalytics_hf";

					// Use the _hf scripts for silent, non-command installs on Unix other than Mac
					if (installerUI != null && installerUI.equals("SILENT") && File.separatorChar == '/' && installFromCommand != null && !installFromCommand.equalsIgnoreCase("true") && !System.getProperty("os.name").contains("Mac")) {
						// On the silent path the _hf analytics script runs without consulting
						// $ANALYTICS_EXISTS$; otherwise the plain script runs only when that
						// variable contains "true".
						Executes.execStringArray(new String[] { AScmdhf, "start" },true, installerProxy);
						
					} else {
						if(ASExists.contains("true")) {
							Executes.execStringArray(new String[] { AScmd, "start" },true, installerProxy);
						}
					}

					// Same test as for analytics, so both helpers always take the same script
					// variant, and analytics is started before the datastore.
					if (installerUI != null && installerUI.equals("SILENT") && File.separatorChar == '/' && installFromCommand != null && !installFromCommand.equalsIgnoreCase("true") && !System.getProperty("os.name").contains("Mac")) {
						Executes.execStringArray(new String[] { DScmdhf, "start" },true, installerProxy);
						
					} else {
						if(DSExists.contains("true")) {
							Executes.execStringArray(new String[] { DScmd, "start" },true, installerProxy);
						}
					}

					// On Mac the manager is started as the $HOTFIX_APIMANAGER_MACRUNUSER$ user
					// through sudo. This Mac test reads os.name case-sensitively, unlike the
					// osName field.
					if(new File(apimserverPath).exists() && (apiManagerInvm.contains("false")) && (System.getProperty("os.name").contains("Mac"))) {
						String macRunUser = installerProxy.substitute("$HOTFIX_APIMANAGER_MACRUNUSER$");
                        Executes.execStringArray(new String[] { "sudo", "-u", macRunUser, apiManagerRootPath + File.separator + "bin/apimanager", "start" },true, installerProxy);
                    }

					// Use the _hf script for silent, non-command installs on Unix other than Mac
					if (installerUI != null && installerUI.equals("SILENT") && File.separatorChar == '/' && installFromCommand != null && !installFromCommand.equalsIgnoreCase("true") && new File(apimserverPath).exists() && (apiManagerInvm.contains("false")) && !System.getProperty("os.name").contains("Mac")) {
						
						// Both branches here require os.name without "Mac", so they never overlap
						// the Mac start above, and at most one manager start happens per run.
						Executes.execStringArray(new String[] { apiManagerRootPath + File.separator + "/bin/apimanager_hf", "start" },true, installerProxy);
                    } else if(new File(apimserverPath).exists() && (apiManagerInvm.contains("false")) && !System.getProperty("os.name").contains("Mac")) {
						Executes.execStringArray(new String[] { apiManagerRootPath + File.separator + "/bin/apimanager", "start" },true, installerProxy);
                    }
	            }
	        }
		}
		
		// Ownership is fixed after the API manager step and before any instance is started.
		if(!isWindows.equals("true")) {
			String jettyPath = installerProxy.substitute("$JETTY_PATH$");
			String jettyRuntimeUser = installerProxy.substitute("$JETTY_RUNTIME_USER$");
			
			if(jettyPath!=null && new File(jettyPath).exists()) {
				Executes.execStringArray(new String[] {"chown", "-R", jettyRuntimeUser, jettyPath}, false, installerProxy);				
			}
		}

		// Get instance names and paths
	    String servInstXML=installerProxy.substitute("$SERVER_INST_XML$");
		// Maps instance names to their root folders as read from the $SERVER_INST_XML$ file. A
		// name missing from the map yields null, and the paths built from it then begin with
		// "null/bin".
		Map<String, String> fullServerMaps = InstanceList.getInst(servInstXML);
		
		//Check if the installer process is running as root
		boolean isProcessRunningAsRoot = false;
		
		if(!isWindows.equals("true")) {
			// "id -u" prints the numeric user id, and only a trimmed "0" marks root. A null result
			// or any other id leaves the flag false, and on Windows it stays false.
			String executionResult = Executes.execStringArray(new String[] {"id" , "-u"}, true, installerProxy);
			
			if (executionResult != null && executionResult.trim().equals("0")) {
				isProcessRunningAsRoot = true;
			}
		}
		
		// Windows starts instances through services
		// 1. Add map for service names and instances     
		Map<String, String>	instanceServiceMap = null;
		// Default service name is the version text plus " Application Server". On Windows it is
		// replaced by the name the XML gives for the default instance, if one is present.
		String defaultInstServiceName = cfVersion + " Application Server";

		if(isWindows.equals("true")){
			instanceServiceMap = InstanceList.getInstanceServiceMap(servInstXML);
			String serviceNameFromXML = instanceServiceMap.get(defaultInstName);
			if (serviceNameFromXML != null) {
				defaultInstServiceName = serviceNameFromXML;
			}
			
		}
	    // 2. Split the instance list by comma
	    StringTokenizer tokens = new StringTokenizer(instList,",");
		
	    // StringTokenizer skips empty fields, so "a,,b" yields "a" and "b". Tokens are not
	    // trimmed, so " b" is looked up with its space.
	    while(tokens.hasMoreElements())
	    {
	        String inst = (String)tokens.nextElement();
	        String instanceRoot = fullServerMaps.get(inst);
			String[] startCommand = null;
			String[] updatePackagesCommand = null;

			// The install-mode variables are read again for every instance.
			String installerUI = installerProxy.substitute("$INSTALLER_UI$");
			String installFromCommand = installerProxy.substitute("$COMMAND_INSTALL$");
			
			//delete the felix-cache folder before starting the server
			CopyUtils.deleteDir(instanceRoot+"/bin/felix-cache"); 			
			
			
			//If process is running as root on non-windows, start using the original script
			if (isProcessRunningAsRoot && !isWindows.equals("true")){
				
				// A root run takes the plain start script even for a silent install; only a
				// silent, non-command Unix install run by another user gets the _hf variant.
				startCommand = new String[] {instanceRoot + "/bin/coldfusion", "start"};
				
			}
			else if (installerUI != null && installerUI.equals("SILENT") && File.separatorChar == '/' && installFromCommand != null && !installFromCommand.equalsIgnoreCase("true")) {
				startCommand = new String[] {instanceRoot + "/bin/coldfusion_hf", "start"};
				
			} else {
				startCommand = new String[] {instanceRoot + "/bin/coldfusion", "start"};
				
			}
			
			//If windows, start instance using windows service
			if (isWindows.equals("true")) {

				// On Windows, packages are updated with cfpm.bat before the service or script is
				// started, and failures are only logged.
				updatePackagesCommand = new String[] { instanceRoot + "/bin/cfpm.bat", "update", "packages" };
				try {
					Executes.execStringArray(updatePackagesCommand, true, installerProxy);
				} catch (Throwable e) {

					if (installerProxy != null) {
						try {
							CustomError customMsg = (CustomError) installerProxy.getService(CustomError.class);
							customMsg.setLogDescription("Error while updating packages." + e.getLocalizedMessage());
							customMsg.log();
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					}
				}
				
				// The default instance always uses the quoted default name. Other instances use
				// the XML name as given, unquoted, or a quoted fallback: with a default of "V
				// Application Server" and instance "inst2" this gives "\"V Application Server
				// inst2\"".
				String serviceName = instanceServiceMap.get(inst);
				if (inst.equals(defaultInstName)) {
					serviceName = "\"" + defaultInstServiceName + "\"";
				} else if (serviceName == null) {
					serviceName = "\"" + defaultInstServiceName + " " + inst + "\"";
				}
				
				//Check if service exists before trying to start it; otherwise use the start script
				String serviceDescription = Executes.execStringArray(new String[] {"sc", "qdescription", serviceName}, true,  installerProxy);

				// If sc reports that no such service exists, the start script chosen above is run
				// instead.
				if(serviceDescription.contains("service does not exist")) {
					Executes.execStringArray(startCommand, false, installerProxy);
				}
				else {					
	                String[] startServiceCommand = {"sc", "start", serviceName};
					Executes.execStringArray(startServiceCommand, false, installerProxy);
				}
			}
			//else use the start script
			else {
				// Off Windows, packages are updated with cfpm.sh and the instance is then launched
				// with the chosen script.
				updatePackagesCommand = new String[] {instanceRoot + "/bin/cfpm.sh", "update", "packages" };
			
				try {
					Executes.execStringArray(updatePackagesCommand, true, installerProxy);
				} catch (Throwable e) {
					if (installerProxy != null) {
						try {
							CustomError customMsg = (CustomError) installerProxy.getService(CustomError.class);
							customMsg.setLogDescription("Error while updating packages." + e.getLocalizedMessage());
							customMsg.log();
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					}
				}
				
				Executes.execStringArray(startCommand, false, installerProxy);
			}
			
			try {
				// The 1500 ms pause spaces out instance starts; an interruption is ignored and the
				// loop continues.
				Thread.sleep(1500);
			} catch (InterruptedException e) {
			}
	    }
	    
	    // Windows only: each add-on service starts only when its flag is exactly "true".
	    if(isWindows.equals("true")) {
	    	String restartOdbc = installerProxy.substitute("$RESTART_ODBC$");
			String restartJetty = installerProxy.substitute("$RESTART_JETTY$");
			String restartDotnet = installerProxy.substitute("$RESTART_DOTNET$");
				
			if(restartOdbc!=null && restartOdbc.equals("true")){
				// Quoted names are built from the version text, e.g. "\"V ODBC Server\"", and the
				// server is started before the agent.
				String odbcServiceSrvName = "\"" + cfVersion + " ODBC Server\"";
				String odbcServiceAgentName = "\"" + cfVersion + " ODBC Agent\"";
			
                Executes.execStringArray(new String[] {"sc", "start", odbcServiceSrvName}, false, installerProxy);
                Executes.execStringArray(new String[] {"sc", "start", odbcServiceAgentName}, false, installerProxy);
			}
			if(restartJetty!=null && restartJetty.equals("true")) {
				// This service name is used as substituted, without added quotes.
				String addOnServiceName = installerProxy.substitute("$JETTY_SERVICENAME$");

                Executes.execStringArray(new String[] {"sc", "start", addOnServiceName}, false, installerProxy);
			}
			if(restartDotnet!=null && restartDotnet.equals("true")) {
				String dotnetServiceName = "\"" + cfVersion + " .NET Service\"";
			
                Executes.execStringArray(new String[] {"sc", "start", dotnetServiceName}, false, installerProxy);
			}
		}
		
		//For HF we need to start Jetty
		String hfJettyScriptPath = installerProxy.substitute("$JETTY_SCRIPT_PATH$");
		
		// Runs only when $JETTY_SCRIPT_PATH$ names an existing file.
		if(hfJettyScriptPath!=null && new File(hfJettyScriptPath).exists()) {
			String hfJettyScriptPathToUse = "";
			String[] updatePackagesCommand = null;

			String installerUI = installerProxy.substitute("$INSTALLER_UI$");
			String installFromCommand = installerProxy.substitute("$COMMAND_INSTALL$");
					
			//choose the script based on if Root or non-Root install and if installed as root
			if(isProcessRunningAsRoot && !isWindows.equals("true")){
				 // String.replace removes every "_hf" occurrence, so "/opt/app/bin/start_hf"
				 // becomes "/opt/app/bin/start". Root runs and interactive installs use that plain
				 // script.
				 hfJettyScriptPathToUse = hfJettyScriptPath.replace("_hf", "");
			}
			else if (installerUI != null && installerUI.equals("SILENT") && File.separatorChar == '/' && installFromCommand != null && !installFromCommand.equalsIgnoreCase("true")) {
				 // Only a silent, non-command Unix install run by a non-root user keeps the _hf
				 // script, the same choice as for the instance start scripts.
				 hfJettyScriptPathToUse = hfJettyScriptPath;
				
			} else {
				 hfJettyScriptPathToUse = hfJettyScriptPath.replace("_hf", "");
			}
			
			Executes.execStringArray(new String[] {hfJettyScriptPathToUse, "start"}, false, installerProxy);
		}
	}
}
