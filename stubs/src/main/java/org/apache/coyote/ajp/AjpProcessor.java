/*
 * Stand-in for the AJP request processor of the servlet container build that BootstrapServlet was
 * written for; BootstrapServlet only carries it from the container thread to its async thread.
 */
package org.apache.coyote.ajp;

public class AjpProcessor {
}
