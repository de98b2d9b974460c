/*
 * Stand-in for the request adapter of the servlet container build that BootstrapServlet was
 * written for: only its static thread-local, which holds the processor of the request the
 * current thread serves.
 */
package org.apache.catalina.connector;

public class CoyoteAdapter {
    public static final ThreadLocal<Object> local = new ThreadLocal<>();
}
