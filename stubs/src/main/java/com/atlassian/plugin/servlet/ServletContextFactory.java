/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.plugin.servlet;

import javax.servlet.ServletContext;

/** Hands out the host's servlet context. */
public interface ServletContextFactory {
    ServletContext getServletContext();
}
