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

    private void run(Class<?> action, Path vars) throws Exception {
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), "stubs.installer.ActionRunner", action.getName(), "install", vars.toString())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        assertTrue(p.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());
    }

    @Test
    void stopAndStartRunTheInstanceScripts() throws Exception {
        Path log = dir.resolve("calls.log");
        for (String script : new String[] { "coldfusion", "cfpm.sh" }) {
            Path file = Files.createDirectories(dir.resolve("cfusion/bin")).resolve(script);
            Files.writeString(file, "#!/bin/sh\necho \"$(basename $0) $*\" >> " + log + "\n");
            file.toFile().setExecutable(true);
        }
        Files.writeString(dir.resolve("servers.xml"), "<servers><server><name>cfusion</name><directory>" + dir.resolve("cfusion")
                + "</directory></server></servers>");
        Path vars = Files.writeString(dir.resolve("vars.properties"), "IS_WINDOWS=false\nINSTALLER_UI=GUI\nINSTANCE_LIST=cfusion\n"
                + "CF_DEF_INST_NAME=cfusion\nINSTALLER_TYPE_1=SERVER\nJ2EE_CONST=J2EE\nSERVER_INST_XML=" + dir.resolve("servers.xml") + "\n");

        run(ServersStartStopAction.class, vars);
        run(StartServersAction.class, vars);
        for (int i = 0; i < 50 && Files.readAllLines(log).size() < 3; i++) {
            Thread.sleep(100);
        }
        assertEquals(List.of("coldfusion stop", "cfpm.sh update packages", "coldfusion start"), Files.readAllLines(log));
    }
}
