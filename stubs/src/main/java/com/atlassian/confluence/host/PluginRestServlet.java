/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.host;

import java.io.IOException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;

/**
 * The REST module of the enabled plug-in, served by Jersey below /rest/{path}/{version}; it
 * answers 404 while the plug-in is not enabled.
 */
public class PluginRestServlet extends HttpServlet {
    private volatile ServletContainer jersey;

    void install(ResourceConfig resources) throws ServletException {
        ServletContainer container = new ServletContainer(resources);
        container.init(getServletConfig());
        jersey = container;
    }

    void uninstall() {
        ServletContainer container = jersey;
        jersey = null;
        if (container != null) {
            container.destroy();
        }
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        ServletContainer container = jersey;
        if (container == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        } else {
            container.service(request, response);
        }
    }
}
