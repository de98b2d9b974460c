/*
 * Runs Jetty on a free loopback port with the web app folder and compiled classes, fetches one
 * .cfm page, and checks the lines written by the engine filter and servlet behind the bootstrap
 * classes. get sets the fiddle property before starting and clears it after stopping.
 */
package coldfusion.bootstrap;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.Test;

import java.net.InetSocketAddress;
import java.net.URL;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Runs the web app from src/main/webapp in Jetty, as `jetty:run` does. */
class BootstrapWebAppTest {

    /**
     * Captures the identity suffix of the BootstrapClassLoader printed as the context loader.
     */
    private static final String LOADER = "contextClassLoader=coldfusion\\.bootstrap\\.BootstrapClassLoader@(\\w+)";

    private static String get(boolean fiddle) throws Exception {
        if (fiddle) {
            System.setProperty("coldfusion.fiddle.enable", "true");
        }
        // Port 0 lets the system choose a free port, which is read back from the connector below.
        Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
        WebAppContext app = new WebAppContext("src/main/webapp", "/");
        // the web app gets its own copy of the bootstrap classes, as a deployed war does
        app.setExtraClasspath("target/classes");
        server.setHandler(app);
        server.start();
        try {
            int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
            return new String(new URL("http://127.0.0.1:" + port + "/dir/index.cfm").openStream().readAllBytes());
        } finally {
            server.stop();
            System.clearProperty("coldfusion.fiddle.enable");
        }
    }

    @Test
    void requestReachesEngineThroughBootstrapFilterAndServlet() throws Exception {
        String body = get(false);
        assertTrue(body.matches("EngineFilter: path=/dir/index.cfm thread=(\\S+) " + LOADER
                + "\\REngineServlet: path=/dir/index.cfm thread=\\1 " + LOADER.replace("(\\w+)", "\\2") + "\\R"), body);
    }

    @Test
    void withFiddleAndAsyncTheServletRunsOnCfAsyncPool() throws Exception {
        String body = get(true);
        // (?s) lets .* span the filter's line, so only the servlet's line is checked, and it must
        // run on a cf-async-N thread.
        assertTrue(body.matches("(?s).*\\REngineServlet: path=/dir/index.cfm thread=cf-async-\\d+ " + LOADER + "\\R"), body);
    }
}
