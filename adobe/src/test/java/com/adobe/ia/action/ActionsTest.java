/*
 * Drives the installer actions and file helpers against a temporary tree. setUp writes a
 * server-instance XML with four instances, and for three of them adds bin scripts that only append
 * their own name and arguments to calls.log. Each test then checks which commands ran, and in what
 * order, by reading that log. Unix cases call the actions in the same JVM with variables set
 * through VariableManager. Windows cases run them in a separate JVM through runWindows, with
 * scripts named after the Windows tools first on PATH, and read the variables the action sets from
 * that JVM's output.
 */
package com.adobe.ia.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.utils.InstanceList;
import com.adobe.utils.XMLUpdate;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;
import com.zerog.ia.installer.util.VariableManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ActionsTest {
	@TempDir
	Path dir;
	/**
	 * Every generated script appends to this file. It exists only after some script has run, which
	 * is why calls() treats a missing file as no calls.
	 */
	Path log;

	@BeforeEach
	void setUp() throws IOException {
		log = dir.resolve("calls.log");
		// cfusion and cfusion2 have both a folder and a service name, and cfusion3 has a folder
		// but no service name. gone points at a folder that is never created.
		Files.writeString(dir.resolve("servers.xml"), "<servers>"
				+ server("cfusion", "<serviceName>CF Main</serviceName>")
				+ server("cfusion2", "<serviceName>CF Two</serviceName>")
				+ server("cfusion3", "")
				+ "<server><name>gone</name><directory>" + dir.resolve("gone") + "</directory></server></servers>");
		for (String inst : new String[] { "cfusion", "cfusion2", "cfusion3" }) {
			for (String s : new String[] { "coldfusion", "coldfusion_hf", "cfpm.sh" })
				script(dir.resolve(inst + "/bin/" + s), "");
			// Each existing instance gets a non-empty felix-cache, so the start tests can see
			// whose cache was removed.
			Files.createDirectories(dir.resolve(inst + "/bin/felix-cache/bundle"));
		}
		set("IS_WINDOWS", "false", "INSTALLER_UI", "GUI", "COMMAND_INSTALL", "false", "COLDFUSION_VERSION", "CF 2025",
				"CF_DEF_INST_NAME", "cfusion", "CF_INSTANCE_ROOT", dir.resolve("cfusion").toString(),
				"SERVER_INST_XML", dir.resolve("servers.xml").toString(), "INSTANCE_LIST", "cfusion,gone",
				"INSTALLER_TYPE_1", "SERVER", "J2EE_CONST", "J2EE", "HOTFIX_APIMANAGER", "false");
	}

	private String server(String name, String extra) {
		return "<server><name>" + name + "</name><directory>" + dir.resolve(name) + "</directory>" + extra + "</server>";
	}

	private void script(Path file, String output) throws IOException {
		Files.createDirectories(file.getParent());
		// The script logs "$(basename $0) $*", so bin/coldfusion called with stop is logged as
		// "coldfusion stop" and the arguments are joined by single spaces. The output argument is
		// shell code that runs after the logging line.
		Files.writeString(file, "#!/bin/sh\necho \"$(basename $0) $*\" >> " + log + "\n" + output);
		file.toFile().setExecutable(true);
	}

	private static void set(String... nameValues) {
		// Arguments are name, value pairs; an odd count throws ArrayIndexOutOfBoundsException on
		// the last name.
		for (int i = 0; i < nameValues.length; i += 2)
			VariableManager.getInstance().setVariable(nameValues[i], nameValues[i + 1]);
	}

	private List<String> calls() throws IOException {
		return Files.exists(log) ? Files.readAllLines(log) : List.of();
	}

	@Test
	void serviceStopCheckOffWindowsChangesNothing() throws Exception {
		Map<String, String> before = VariableManager.getInstance().getVariables();
		new ServiceStopCheck().install(new InstallerProxy());
		assertEquals(before, VariableManager.getInstance().getVariables());
	}

	@Test
	void stopRunsEachExistingInstanceStopScriptHfOnlyWhenSilent() throws Exception {
		new ServersStartStopAction().install(new InstallerProxy());
		// INSTANCE_LIST names cfusion and gone, but only cfusion has a script, so exactly one stop
		// is expected.
		assertEquals(List.of("coldfusion stop"), calls());
		Files.delete(log);
		set("INSTALLER_UI", "SILENT", "INSTANCE_LIST", "cfusion,cfusion2");
		// In SILENT mode, uninstall is expected to run the coldfusion_hf variant once for each of
		// the two listed instances.
		new ServersStartStopAction().uninstall(new UninstallerProxy());
		assertEquals(List.of("coldfusion_hf stop", "coldfusion_hf stop"), calls());
	}

	/** Runs the action under the installer host stand-in in a JVM of its own, with the variables and environment given. */
	private String runWindows(Class<?> action, String vars, String... env) throws Exception {
		Path file = Files.writeString(dir.resolve("vars.properties"), "IS_WINDOWS=true\nCOLDFUSION_VERSION=CF 2025\nCF_DEF_INST_NAME=cfusion\n"
				+ "SERVER_INST_XML=" + dir.resolve("servers.xml") + "\n" + vars);
		// The child JVM reuses this JVM's java binary and class path and runs
		// stubs.installer.ActionRunner with the action class, the install entry point and the
		// variables file. stderr is merged so that failure output shows up in the assertion
		// messages.
		ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), "stubs.installer.ActionRunner", action.getName(), "install", file.toString()).redirectErrorStream(true);
		// Putting dir/path first makes a script named sc there win over any system command of that
		// name.
		pb.environment().put("PATH", dir.resolve("path") + File.pathSeparator + System.getenv("PATH"));
		for (int i = 0; i < env.length; i += 2)
			pb.environment().put(env[i], env[i + 1]);
		Process p = pb.start();
		// The output is read to its end before waiting, so the child cannot block on a full pipe.
		// waitFor then only checks that it exited within 30 seconds.
		String out = new String(p.getInputStream().readAllBytes());
		assertTrue(p.waitFor(30, TimeUnit.SECONDS));
		return out;
	}

	@Test
	void windowsStopChoosesServiceNamesAndRecordsRunningState() throws Exception {
		// sc stand-in: "qc" names the instance folders (service exists), "query" says STOPPED for "CF Two" only
		script(dir.resolve("path/sc"), "case $1 in qc) echo " + dir + "/cfusion2 " + dir + "/cfusion3;;\n"
				+ " query) [ \"$2\" = \"CF Two\" ] && echo STOPPED || echo RUNNING;; esac\n");
		String out = runWindows(ServersStartStopAction.class, "INSTANCE_LIST=cfusion,cfusion2,cfusion3\n");
		// The sc qc lookups are filtered out so that only the query and stop steps are compared.
		// cfusion is handled through its quoted service name from the XML. CF Two answers STOPPED,
		// and its instance is then stopped through bin/coldfusion. cfusion3 has no service name
		// and is expected as "CF Main cfusion3".
		List<String> stops = calls().stream().filter(c -> !c.startsWith("sc qc")).toList();
		assertEquals(List.of("sc query \"CF Main\"", "sc stop \"CF Main\"", "sc query CF Two", "coldfusion stop",
				"sc query \"CF Main cfusion3\"", "sc stop \"CF Main cfusion3\""), stops);
		// The running state before the stop is published as one set line per instance: true for CF
		// Main, which answered RUNNING, and false for CF Two.
		assertTrue(out.contains("set $cfusionPRE_INST_TIME_SVC_RUNNING$=true"), out);
		assertTrue(out.contains("set $cfusion2PRE_INST_TIME_SVC_RUNNING$=false"), out);
	}

	@Test
	void windowsAdminNeedsAnElevatedToken() throws Exception {
		// whoami and reg as the action names them with WINDIR=w; reg is refused, as it is without elevation
		script(dir.resolve("path/sc"), "");
		// reg.exe exits 1 in both rounds, so only the output of whoami differs between them.
		script(dir.resolve("path/w\\system32\\reg.exe"), "exit 1\n");
		String admins = "echo 'BUILTIN\\Administrators Alias S-1-5-32-544 ";
		// In the first round the Administrators group is deny-only at Medium level, so IS_ADMIN is
		// expected false. In the second the group is enabled at High level, so true is expected,
		// which is what groups.contains("High") gives.
		for (String groups : new String[] { admins + "Group used for deny only'; echo 'Medium Mandatory Level Label S-1-16-8192'\n",
				admins + "Enabled group'; echo 'High Mandatory Level Label S-1-16-12288'\n" }) {
			script(dir.resolve("path/w\\system32\\whoami.exe"), groups);
			String out = runWindows(ServiceStopCheck.class, "", "WINDIR", "w");
			assertTrue(out.contains("set $IS_ADMIN$=" + groups.contains("High")), out);
		}
	}

	@Test
	void windowsApiManagerStartsOnceBothServicesRun() throws Exception {
		// the analytics service runs at once, the datastore only on the second start
		script(dir.resolve("path/sc"), "case \"$1 $2\" in \"start as\") echo already running;;\n \"start ds\") [ -e " + dir.resolve("ds")
				+ " ] && echo already running || { touch " + dir.resolve("ds") + "; echo START_PENDING; };; esac\n");
		runWindows(StartServersAction.class, "INSTALLER_TYPE_1=SERVER\nJ2EE_CONST=J2EE\nINSTANCE_LIST=\nHOTFIX_APIMANAGER=true\nAPIMANAGER_EXISTS=true\n"
				+ "APIMANAGER_INVM=false\nHOTFIX_ANALYTICS_SERVICENAME=as\nHOTFIX_DATASTORE_SERVICENAME=ds\nHOTFIX_APIMANAGER_SERVICENAME=apim\n");
		assertTrue(calls().contains("sc start apim"), calls().toString());
	}

	@Test
	void unixApiManagerStopKillsOnlyItsOwnProcesses() throws Exception {
		Path apim = dir.resolve("apim");
		// exec -a sets the process's argv[0], so this sleep appears as a redis-server under apim.
		// The second has the same program name under another folder and must stay alive.
		Process own = new ProcessBuilder("bash", "-c", "exec -a " + apim + "/database/datastore/redis-server sleep 60").start();
		Process other = new ProcessBuilder("bash", "-c", "exec -a /opt/other/redis-server sleep 60").start();
		try {
			// Gives bash time to exec before the action looks for processes.
			Thread.sleep(300);
			set("INSTANCE_LIST", "", "HOTFIX_APIMANAGER", "true", "APIMANAGER_EXISTS", "true", "APIMANAGER_INVM", "false",
					"APIMANAGER_PATH", apim.toString());
			new ServersStartStopAction().install(new InstallerProxy());
			assertTrue(own.waitFor(5, TimeUnit.SECONDS));
			assertTrue(other.isAlive());
		} finally {
			own.destroyForcibly();
			other.destroyForcibly();
		}
	}

	@Test
	void startClearsFelixCacheUpdatesPackagesAndStarts() throws Exception {
		set("INSTANCE_LIST", "cfusion");
		new StartServersAction().install(new InstallerProxy());
		// Polls up to 50 × 100 ms = 5 s for two logged calls, since the start line may be logged
		// after install returns.
		for (int i = 0; i < 50 && calls().size() < 2; i++)
			Thread.sleep(100);
		// Packages are expected to be updated before the start, and only the started instance's
		// felix-cache is removed.
		assertEquals(List.of("cfpm.sh update packages", "coldfusion start"), calls());
		assertFalse(Files.exists(dir.resolve("cfusion/bin/felix-cache")));
		assertTrue(Files.exists(dir.resolve("cfusion2/bin/felix-cache")));

		Files.delete(log);
		set("INSTALLER_TYPE_1", "J2EE", "CF_INSTANCE_ROOT", dir.resolve("cfusion2").toString());
		// With INSTALLER_TYPE_1 set to J2EE, uninstall is expected to work on CF_INSTANCE_ROOT
		// alone: it updates packages and clears that cache, but starts nothing.
		new StartServersAction().uninstall(new UninstallerProxy());
		assertEquals(List.of("cfpm.sh update packages"), calls());
		assertFalse(Files.exists(dir.resolve("cfusion2/bin/felix-cache")));

		// API Manager on Unix: each start script gets "start" as its own argument
		Files.delete(log);
		Path apim = dir.resolve("apim");
		for (String s : new String[] { "database/analytics/bin/apimanalytics", "database/analytics/bin/apimanalytics_hf",
				"database/datastore/apimdatastore", "database/datastore/apimdatastore_hf", "bin/apimanager", "bin/apimanager_hf" })
			script(apim.resolve(s), "");
		set("INSTALLER_TYPE_1", "SERVER", "INSTANCE_LIST", "", "HOTFIX_APIMANAGER", "true", "APIMANAGER_EXISTS", "true",
				"APIMANAGER_INVM", "false", "APIMANAGER_PATH", apim.toString(), "ANALYTICS_EXISTS", "true", "DATASTORE_EXISTS", "true");
		new StartServersAction().install(new InstallerProxy());
		// In GUI mode the plain scripts run in the order analytics, datastore, manager, each with
		// start as its only argument.
		assertEquals(List.of("apimanalytics start", "apimdatastore start", "apimanager start"), calls());
		Files.delete(log);
		set("INSTALLER_UI", "SILENT");
		new StartServersAction().install(new InstallerProxy());
		// SILENT mode switches each one to its _hf script, in the same order.
		assertEquals(List.of("apimanalytics_hf start", "apimdatastore_hf start", "apimanager_hf start"), calls());
	}

	@Test
	void xmlUpdateInsertsFilledItemOnceAndUninstallRemovesIt() throws Exception {
		// Placeholders in $NAME$ form are filled from the installer variables of the same name.
		Files.writeString(dir.resolve("item.xml"), "<item><cfhf_id>$HOTFIX_NAME$</cfhf_id><level>$HOTFIX_UPDATELEVEL$</level>"
				+ "<log>$INSTALL_LOG_DIR$</log></item>");
		for (String inst : new String[] { "cfusion", "cfusion2" }) {
			Files.createDirectories(dir.resolve(inst + "/lib"));
			Files.createDirectories(dir.resolve(inst + "/updates"));
			Files.writeString(dir.resolve(inst + "/updates/updates.xml"), "<updates><item><cfhf_id>old</cfhf_id></item></updates>");
			Files.writeString(dir.resolve(inst + "/lib/installedBundles.txt"), "a=1\nserver_hotfix_updatelevel=2\nb=2\n");
		}
		set("INSTANCE_LIST", "cfusion,cfusion2", "UPDATEITEM_XML", dir.resolve("item.xml").toString(),
				"UPDATES_XML", dir.resolve("cfusion/updates/updates.xml").toString(), "INSTALL_LOG_DIR", dir.resolve("cfusion/logs").toString(),
				"HOTFIX_NAME", "hf-7", "HOTFIX_UPDATELEVEL", "7");
		new XMLUpdate().install(new InstallerProxy());
		// Running install a second time shows the item is inserted only once.
		new XMLUpdate().install(new InstallerProxy());
		// INSTALL_LOG_DIR names cfusion/logs, but cfusion2's copy is expected to hold
		// cfusion2/logs. The new item is expected before the existing one, followed by a newline,
		// and the file is expected to end with one.
		String item = "<item><cfhf_id>hf-7</cfhf_id><level>7</level><log>" + dir.resolve("cfusion2/logs") + "</log></item>\n";
		assertEquals("<updates>" + item + "<item><cfhf_id>old</cfhf_id></item></updates>\n",
				Files.readString(dir.resolve("cfusion2/updates/updates.xml")));
		// Only the level line changes, and the lines around it keep their order.
		assertEquals(List.of("a=1", "server_hotfix_updatelevel=7", "b=2"),
				Files.readAllLines(dir.resolve("cfusion/lib/installedBundles.txt")));

		new XMLUpdate().uninstall(new UninstallerProxy());
		for (String inst : new String[] { "cfusion", "cfusion2" }) {
			String xml = Files.readString(dir.resolve(inst + "/updates/updates.xml"));
			assertFalse(xml.contains("hf-7"), xml);
			assertTrue(xml.contains("<cfhf_id>old</cfhf_id>"), xml);
		}
	}

	@Test
	void instanceMapsComeFromServerInstanceXml() {
		String xml = dir.resolve("servers.xml").toString();
		// getInst keeps document order and includes gone even though its folder does not exist.
		assertEquals(List.of("cfusion", "cfusion2", "cfusion3", "gone"), List.copyOf(InstanceList.getInst(xml).keySet()));
		assertEquals(dir.resolve("cfusion2").toString(), InstanceList.getInst(xml).get("cfusion2"));
		// cfusion3 and gone have no serviceName, so they are absent rather than mapped to empty
		// text.
		assertEquals(Map.of("cfusion", "CF Main", "cfusion2", "CF Two"), InstanceList.getInstanceServiceMap(xml));
	}
}
