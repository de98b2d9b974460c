/*
 * Stand-in for the engine filter that BootstrapFilter delegates to: writes the request's path, the
 * thread that ran the filter and the context class loader it ran under, then passes the request on.
 */
package stubs.engine;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;

public class EngineFilter implements Filter {

    @Override
    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain)
            throws IOException, ServletException {
        resp.setContentType("text/plain");
        Thread t = Thread.currentThread();
        resp.getWriter().println("EngineFilter: path=" + ((HttpServletRequest) req).getRequestURI() + " thread="
                + t.getName() + " contextClassLoader=" + t.getContextClassLoader());
        chain.doFilter(req, resp);
    }
}
