/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.host;

import com.atlassian.plugin.servlet.ServletContextFactory;
import javax.servlet.ServletContext;

/** Hands out the servlet context the host set when its web server started; null before. */
public class SettableServletContextFactory implements ServletContextFactory {
    private volatile ServletContext servletContext;

    public void setServletContext(ServletContext servletContext) {
        this.servletContext = servletContext;
    }

    @Override
    public ServletContext getServletContext() {
        return servletContext;
    }
}
