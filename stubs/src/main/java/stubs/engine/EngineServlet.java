/*
 * Stand-in for the engine servlet that BootstrapServlet delegates to: answers with the request's
 * path, the thread that served it and the context class loader it ran under.
 */
package stubs.engine;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

public class EngineServlet extends HttpServlet {

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        resp.setContentType("text/plain");
        Thread t = Thread.currentThread();
        resp.getWriter().println("EngineServlet: path=" + req.getRequestURI() + " thread=" + t.getName()
                + " contextClassLoader=" + t.getContextClassLoader());
    }
}
