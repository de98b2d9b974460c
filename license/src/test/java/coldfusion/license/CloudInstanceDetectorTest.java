/*
 * Tests CloudInstanceDetector.isCloudInstance against the MetadataServer stub, started on a
 * loopback port chosen once before any test. A GCP or Azure answer counts as a cloud instance. An
 * AWS answer is refused with exactly one record on the server log. With nothing listening, the
 * call must return false within five seconds. The system properties that point both metadata URLs
 * at that port are set before the detector is first used.
 */
package coldfusion.license;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.log.CFLogs;
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.cloud.MetadataServer;

class CloudInstanceDetectorTest {

    private static int port;
    private HttpServer server;

    /** The detector reads its addresses once, so every test serves (or not) on the same port. */
    @BeforeAll
    static void pointAtLocalPort() throws Exception {
        // Binding port 0 on loopback lets the system pick a free port; the socket is closed at
        // once so that MetadataServer can bind that port number later.
        try (ServerSocket free = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        System.setProperty("coldfusion.metadata.url", "http://127.0.0.1:" + port);
        System.setProperty("coldfusion.gcp.metadata.url", "http://127.0.0.1:" + port);
        System.setProperty("coldfusion.gcp.compute", "true");
    }

    @AfterEach
    void stop() {
        // The test that serves nothing leaves server null, because JUnit makes a new test instance
        // for each test.
        if (server != null) {
            server.stop(0);
        }
    }

    private void serve(String provider) throws Exception {
        // Each start creates a fresh service with its own RSA key and its own token table, so no
        // state carries over between tests.
        server = MetadataServer.start(port, provider, "m-small");
    }

    @Test
    void gcpMetadataAnswerMeansCloud() throws Exception {
        serve("gcp");
        assertTrue(CloudInstanceDetector.isCloudInstance());
    }

    @Test
    void azureMetadataAnswerMeansCloud() throws Exception {
        serve("azure");
        assertTrue(CloudInstanceDetector.isCloudInstance());
    }

    /** Without AWS's signing certificates on the class path the identity document is not trusted. */
    @Test
    void awsIdentityWithoutTrustedCertificatesIsLoggedAndRefused() throws Exception {
        serve("aws");
        List<LogRecord> logged = new ArrayList<>();
        Handler handler = new Handler() {
            @Override public void publish(LogRecord record) { logged.add(record); }
            @Override public void flush() { }
            @Override public void close() { }
        };
        // The handler collects the records logged during the call; removing it in finally keeps it
        // from collecting in later tests even when the assertion fails.
        CFLogs.SERVER_LOG.addHandler(handler);
        try {
            assertFalse(CloudInstanceDetector.isCloudInstance());
        } finally {
            CFLogs.SERVER_LOG.removeHandler(handler);
        }
        // Exactly one record is required, so a refusal that logs nothing or logs repeatedly both
        // fail.
        assertTrue(logged.size() == 1, "one failure logged: " + logged.size());
    }

    @Test
    void noMetadataServiceAnswersNoAtOnce() {
        // No server is started, so connections to the port are refused; the preemptive timeout
        // runs the call on another thread, fails the test after five seconds and passes the
        // returned boolean through to assertFalse.
        assertFalse(assertTimeoutPreemptively(Duration.ofSeconds(5), CloudInstanceDetector::isCloudInstance));
    }
}
