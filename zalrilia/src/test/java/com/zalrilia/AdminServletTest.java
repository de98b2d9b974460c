/*
 * Integration tests of AdminServlet, which Jetty serves on loopback. A temporary jetty.home holds
 * security.properties with the admin user's password hash and installvariables.properties pointing
 * CF_HOME at a temporary cf folder. Two instance folders, cf/cfusion and x, each get a jvm.config
 * and a cf-bootstrap.jar built from the stubs' Bootstrap class. Each test posts form data and
 * checks the reply body and whether an instance answers on the shared port. After each test, every
 * running instance is stopped through the address in its stop file. A handler on the servlet's
 * logger counts SEVERE records so that refusals can be shown to log.
 */
package com.zalrilia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives AdminServlet in Jetty against instances that run the stubs' Bootstrap stand-in. */
class AdminServletTest {

    /**
     * The same relative path names the class file in the stubs' build output and the entry in each
     * jar.
     */
    private static final String BOOTSTRAP = "com/adobe/coldfusion/bootstrap/Bootstrap.class";
    /**
     * Every refused or failed request is expected to get exactly this body, and the tests compare
     * it whole.
     */
    private static final String ERROR = "<smerrmessage>An unexpected error occurred while attempting to connect"
            + " to the remote server. Refer logs for more details.</smerrmessage>";
    private static final Logger LOG = Logger.getLogger(AdminServlet.class.getName());
    /**
     * The counter is shared by all tests, so checks compare it before and after a request rather
     * than with a fixed number.
     */
    private static final AtomicInteger severe = new AtomicInteger();

    @TempDir
    static Path dir;
    private static Server jetty;
    private static String servletUrl;
    /**
     * Both instances are configured with this one port, so at most one of them can be up, and isUp
     * checks only this port.
     */
    private static int port;

    @BeforeAll
    static void startJetty() throws Exception {
        Path jettyHome = dir.resolve("jetty");
        Files.createDirectories(jettyHome.resolve("etc"));
        Files.createDirectories(jettyHome.resolve("uninstall"));
        // SHA-256 of "secret" in uppercase hex.
        Files.writeString(jettyHome.resolve("etc/security.properties"),
                "username=admin\npassword=2BB55716C50F5EA36B72593E691495A358154FF7F9628F40D2967FAF59F99F55\n");
        // With CF_HOME at dir/cf, the server name cfusion resolves to the cf/cfusion instance
        // folder laid out below.
        Files.writeString(jettyHome.resolve("uninstall/installvariables.properties"), "CF_HOME=" + dir.resolve("cf"));
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        layOut(dir.resolve("cf/cfusion"));
        // A complete, startable instance also sits at x, so the "../x" request must be refused by
        // the servlet's own check, not because the folder is missing.
        layOut(dir.resolve("x"));
        System.setProperty("jetty.home", jettyHome.toString());
        // The logger's records stop going to the parent handlers and reach only the counting
        // handler below.
        LOG.setUseParentHandlers(false);
        LOG.addHandler(new Handler() {
            public void publish(LogRecord r) {
                if (r.getLevel() == Level.SEVERE) severe.incrementAndGet();
            }
            public void flush() {}
            public void close() {}
        });

        jetty = new Server();
        ServerConnector connector = new ServerConnector(jetty);
        connector.setHost("127.0.0.1");
        jetty.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(AdminServlet.class, "/AdminServlet");
        jetty.setHandler(context);
        jetty.start();
        servletUrl = "http://127.0.0.1:" + connector.getLocalPort() + "/AdminServlet";
    }

    /** An instance folder as the servlet expects it, with the stand-in as bin/cf-bootstrap.jar. */
    private static void layOut(Path instance) throws IOException {
        Files.createDirectories(instance.resolve("runtime/bin"));
        Path bin = Files.createDirectories(instance.resolve("bin"));
        // The test at startBringsTheInstanceUp expects {application.home} to become the instance
        // folder and the comma-separated library path to be joined with File.pathSeparator, as in
        // dir/cf/cfusion/lib, then the path separator, then dir/cf/cfusion/lib2.
        Files.writeString(bin.resolve("jvm.config"), "java.home=" + System.getProperty("java.home")
                + "\njava.args=-Dcoldfusion.home={application.home} -Dcoldfusion.port=" + port
                + "\njava.class.path=\njava.library.path={application.home}/lib,{application.home}/lib2\n");
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(bin.resolve("cf-bootstrap.jar")))) {
            jar.putNextEntry(new JarEntry(BOOTSTRAP));
            // The class file is read relative to the working directory, so the stubs module must
            // be compiled first and the tests run from the zalrilia module folder.
            Files.copy(Path.of("../stubs/target/classes", BOOTSTRAP), jar);
        }
    }

    @AfterEach
    void stopInstances() throws Exception {
        // Opening the address written in a stop file makes that Bootstrap process exit; an
        // IOException just means nothing listens there any more.
        for (Path stop : List.of(dir.resolve("cf/cfusion/bin/cf-bootstrap.stop"), dir.resolve("x/bin/cf-bootstrap.stop"))) {
            if (Files.exists(stop)) {
                try {
                    new URL(Files.readString(stop)).openStream().close();
                } catch (IOException gone) {
                }
            }
        }
        // This waits at most 50 × 100 ms = 5 s for the port to stop answering, so the next test
        // starts with no instance up.
        for (int i = 0; i < 50 && isUp(); i++) {
            Thread.sleep(100);
        }
    }

    @AfterAll
    static void stopJetty() throws Exception {
        jetty.stop();
    }

    private static String form(String command) {
        // "secret" is the password whose hash is in security.properties, and port is the instance
        // port, not Jetty's.
        return "username=admin&password=secret&host=127.0.0.1&port=" + port + "&server=cfusion&command=" + command;
    }

    private static String post(String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(servletUrl).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // Refusals also come back with status 200, so only the body tells success from failure.
        assertEquals(200, c.getResponseCode());
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static boolean isUp() {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(
                    "http://127.0.0.1:" + port + "/CFIDE/administrator/index.cfm").openConnection();
            // A refused connection throws, and the catch turns that into false.
            return c.getResponseCode() == 200;
        } catch (IOException down) {
            return false;
        }
    }

    private static String stopAddress() throws IOException {
        return Files.readString(dir.resolve("cf/cfusion/bin/cf-bootstrap.stop"));
    }

    @Test
    void startBringsTheInstanceUp() throws Exception {
        // A successful start answers with an empty body, and only after the instance already
        // answers, since isUp is checked at once.
        assertEquals("", post(form("start")));
        assertTrue(isUp());
        String libs = "-Djava.library.path=" + dir.resolve("cf/cfusion/lib") + File.pathSeparator + dir.resolve("cf/cfusion/lib2");
        // This looks for a running process whose arguments include the rewritten library path; a
        // process whose arguments the platform does not report counts as no match.
        assertTrue(ProcessHandle.allProcesses().anyMatch(p -> List.of(p.info().arguments().orElse(new String[0])).contains(libs)));
    }

    @Test
    void aRequestArrivingDuringAStartWaitsForIt() throws Exception {
        FutureTask<String> start = new FutureTask<>(() -> post(form("start")));
        new Thread(start).start();
        // The 200 ms pause lets the first start reach the servlet before the second request is
        // sent.
        Thread.sleep(200);
        // The second request carries a wrong password and port 1; it must still get the generic
        // reply while the first start completes and brings the instance up.
        assertEquals(ERROR, post(form("start").replace("secret", "wrong").replace("port=" + port, "port=1")));
        assertEquals("", start.get());
        assertTrue(isUp());
    }

    @Test
    void stopBringsTheInstanceDown() throws Exception {
        post(form("start"));
        assertTrue(isUp());
        assertEquals("", post(form("stop")));
        // The port no longer answers as soon as stop replies, so the stop request returns only
        // after the instance is down.
        assertFalse(isUp());
    }

    @Test
    void restartRunsANewInstance() throws Exception {
        post(form("start"));
        String before = stopAddress();
        assertEquals("", post(form("restart")));
        assertTrue(isUp());
        // Bootstrap writes a stop address containing a fresh random UUID each time it starts, so a
        // changed address shows that a new process replaced the old one.
        assertNotEquals(before, stopAddress());
    }

    @Test
    void refusedRequestsGetTheGenericReplyAndStartNothing() throws Exception {
        // The three forms carry a wrong password, no server parameter, and a server name that
        // climbs out of CF_HOME; each must get the generic reply, log at least one SEVERE record
        // and leave the port down.
        for (String form : List.of(form("start").replace("secret", "wrong"),
                form("start").replace("&server=cfusion", ""),
                form("start").replace("cfusion", "../x"))) {
            int logged = severe.get();
            assertEquals(ERROR, post(form), form);
            assertTrue(severe.get() > logged, form);
            assertFalse(isUp(), form);
        }
    }
}
