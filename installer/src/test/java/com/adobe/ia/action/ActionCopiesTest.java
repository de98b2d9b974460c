/*
 * Runs action classes in a child JVM through stubs.installer.ActionRunner and judges them by the
 * commands they run. The script helper writes shell scripts that append their own name and
 * arguments to calls.log. Each test builds the variables for run, then checks calls.log, the
 * runner's printed output or live processes. The Windows tools the actions call are shell scripts
 * found through PATH, so the tests need a POSIX shell, and one test needs bash.
 */
package com.adobe.ia.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** This module's own copies of the actions, run by the installer host stand-in. */
class ActionCopiesTest {

    @TempDir
    Path dir;

    /** Runs the action with the variables and environment given; returns what the runner printed. */
    private String run(Class<?> action, String vars, String... env) throws Exception {
        // The one server listed has dir/cfusion as its directory, so its bin scripts are looked up
        // under that folder; the variables file names this XML through SERVER_INST_XML.
        Files.writeString(dir.resolve("servers.xml"), "<servers><server><name>cfusion</name><directory>" + dir.resolve("cfusion")
                + "</directory></server></servers>");
        // vars must end with a newline, because SERVER_INST_XML is appended straight after it.
        Path file = Files.writeString(dir.resolve("vars.properties"), vars + "SERVER_INST_XML=" + dir.resolve("servers.xml") + "\n");
        // The test's own java and class path let the runner load the action classes. Merged stderr
        // puts all output in the failure message.
        ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), "stubs.installer.ActionRunner", action.getName(), "install", file.toString())
                .redirectErrorStream(true);
        // env holds name and value pairs in turn, so an odd count runs past the end.
        for (int i = 0; i < env.length; i += 2) {
            pb.environment().put(env[i], env[i + 1]);
        }
        Process p = pb.start();
        // The output is read to the end before waitFor, so the child cannot block on a full pipe.
        String out = new String(p.getInputStream().readAllBytes());
        assertTrue(p.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue(), out);
        return out;
    }

    /**
     * The first line logs "basename args", for example "coldfusion stop" for bin/coldfusion called
     * with stop, then body runs.
     */
    private Path script(Path file, String body) throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, "#!/bin/sh\necho \"$(basename \"$0\") $*\" >> " + dir.resolve("calls.log") + "\n" + body);
        file.toFile().setExecutable(true);
        return file;
    }

    @Test
    void stopAndStartRunTheInstanceScripts() throws Exception {
        Path log = dir.resolve("calls.log");
        for (String s : new String[] { "coldfusion", "cfpm.sh" }) {
            script(dir.resolve("cfusion/bin/" + s), "");
        }
        String vars = "IS_WINDOWS=false\nINSTALLER_UI=GUI\nINSTANCE_LIST=cfusion\nCF_DEF_INST_NAME=cfusion\nINSTALLER_TYPE_1=SERVER\nJ2EE_CONST=J2EE\n";

        run(ServersStartStopAction.class, vars);
        run(StartServersAction.class, vars);
        // Waits up to about five seconds, in 100 ms steps, for three logged calls before the exact
        // order is checked.
        for (int i = 0; i < 50 && Files.readAllLines(log).size() < 3; i++) {
            Thread.sleep(100);
        }
        assertEquals(List.of("coldfusion stop", "cfpm.sh update packages", "coldfusion start"), Files.readAllLines(log));
    }

    @Test
    void windowsAdminNeedsAnElevatedToken() throws Exception {
        Path bin = dir.resolve("path");
        // whoami and reg as the action names them with WINDIR=w; reg is refused, as it is without elevation
        script(bin.resolve("w\\system32\\reg.exe"), "exit 1\n");
        script(bin.resolve("sc"), "");
        // Both whoami outputs list the same group line; only the second marks it enabled and adds
        // the High label.
        String admins = "echo 'BUILTIN\\Administrators Alias S-1-5-32-544 ";
        for (String groups : new String[] { admins + "Group used for deny only'; echo 'Medium Mandatory Level Label S-1-16-8192'\n",
                admins + "Enabled group'; echo 'High Mandatory Level Label S-1-16-12288'\n" }) {
            script(bin.resolve("w\\system32\\whoami.exe"), groups);
            String out = run(ServiceStopCheck.class, "IS_WINDOWS=true\n", "WINDIR", "w", "PATH", bin + File.pathSeparator + System.getenv("PATH"));
            // Since reg always exits 1, the result comes from whoami alone: false for the
            // deny-only output, true for the High one.
            assertTrue(out.contains("set $IS_ADMIN$=" + groups.contains("High")), out);
        }
    }

    @Test
    void windowsApiManagerStartsOnceBothServicesRun() throws Exception {
        Path bin = dir.resolve("path");
        // the analytics service runs at once, the datastore only on the second start
        script(bin.resolve("sc"), "case \"$1 $2\" in \"start as\") echo already running;;\n \"start ds\") [ -e " + dir.resolve("ds")
                + " ] && echo already running || { touch " + dir.resolve("ds") + "; echo START_PENDING; };; esac\n");
        run(StartServersAction.class, "IS_WINDOWS=true\nINSTALLER_TYPE_1=SERVER\nJ2EE_CONST=J2EE\nINSTANCE_LIST=\nHOTFIX_APIMANAGER=true\n"
                + "APIMANAGER_EXISTS=true\nAPIMANAGER_INVM=false\nHOTFIX_ANALYTICS_SERVICENAME=as\nHOTFIX_DATASTORE_SERVICENAME=ds\n"
                + "HOTFIX_APIMANAGER_SERVICENAME=apim\n", "PATH", bin + File.pathSeparator + System.getenv("PATH"));
        // apim is started only after the datastore has reported running, which takes a second
        // start.
        assertTrue(Files.readAllLines(dir.resolve("calls.log")).contains("sc start apim"));
    }

    @Test
    void unixApiManagerStopKillsOnlyItsOwnProcesses() throws Exception {
        Path apim = dir.resolve("apim");
        // exec -a renames the sleeping process, so it lists under the given path; one path is
        // under APIMANAGER_PATH and one is not.
        Process own = new ProcessBuilder("bash", "-c", "exec -a " + apim + "/database/datastore/redis-server sleep 60").start();
        Process other = new ProcessBuilder("bash", "-c", "exec -a /opt/other/redis-server sleep 60").start();
        try {
            // Gives both shells time to exec before the action lists processes.
            Thread.sleep(300);
            run(ServersStartStopAction.class, "IS_WINDOWS=false\nINSTANCE_LIST=\nHOTFIX_APIMANAGER=true\nAPIMANAGER_EXISTS=true\n"
                    + "APIMANAGER_INVM=false\nAPIMANAGER_PATH=" + apim + "\n");
            assertTrue(own.waitFor(5, TimeUnit.SECONDS));
            assertTrue(other.isAlive());
        } finally {
            own.destroyForcibly();
            other.destroyForcibly();
        }
    }
}
