/*
 * Wraps the filter class named by the "filter.class" init parameter. ClassloaderHelper creates it
 * and supplies a class loader, which becomes the thread's context loader during doFilter and
 * destroy. The previous context loader is restored afterwards. init must have run before either
 * call.
 */
package coldfusion.bootstrap;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

import java.io.IOException;

public class BootstrapFilter implements Filter {

    private Filter filter;
    ClassLoader bscl;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        String filterClass = filterConfig.getInitParameter("filter.class");
        ClassloaderHelper cHelper = ClassloaderHelper.getInstance();
        cHelper.init(filterConfig.getServletContext());
        bscl = cHelper.getClassLoader();
        filter = cHelper.initFilterClass(filterClass, filterConfig);
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        ClassLoader cl;
        cl = Thread.currentThread().getContextClassLoader();
        try {
            // The loader is swapped only when different, and the restore in finally tests the same
            // condition.
            if (cl != bscl) {
                Thread.currentThread().setContextClassLoader(bscl);
            }
            filter.doFilter(servletRequest, servletResponse, filterChain);
        } finally {
            if (cl != bscl) {
                Thread.currentThread().setContextClassLoader(cl);
            }
        }

    }

    @Override
    public void destroy() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        try {
            // Swapped unconditionally here, and restored in finally even if destroy throws.
            Thread.currentThread().setContextClassLoader(bscl);
            filter.destroy();
        } finally {
            Thread.currentThread().setContextClassLoader(cl);
        }
    }

}
