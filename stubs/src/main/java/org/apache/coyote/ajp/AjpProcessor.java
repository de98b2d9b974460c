package org.apache.coyote.ajp;

/**
 * Stand-in for the AJP request processor of the servlet container build that BootstrapServlet was
 * written for; BootstrapServlet only carries it from the container thread to its async thread.
 */
public class AjpProcessor {
}
