/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.host;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

/**
 * The servlet modules of the enabled plug-in below /plugins/servlet, each on its URL pattern
 * ("/x/*" or an exact path); the part after the pattern's prefix is the servlet's path info.
 */
public class PluginServlets extends HttpServlet {
    private final Map<String, HttpServlet> servlets = new ConcurrentHashMap<>();

    void add(String pattern, HttpServlet servlet) throws ServletException {
        servlet.init(getServletConfig());
        servlets.put(pattern, servlet);
    }

    void removeAll() {
        servlets.values().forEach(HttpServlet::destroy);
        servlets.clear();
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        String path = request.getPathInfo() == null ? "" : request.getPathInfo();
        for (Map.Entry<String, HttpServlet> entry : servlets.entrySet()) {
            String pattern = entry.getKey();
            String prefix = pattern.endsWith("/*") ? pattern.substring(0, pattern.length() - 2) : pattern;
            if (path.equals(prefix) || (pattern.endsWith("/*") && path.startsWith(prefix + "/"))) {
                String pathInfo = path.substring(prefix.length());
                entry.getValue().service(new HttpServletRequestWrapper(request) {
                    @Override
                    public String getPathInfo() {
                        return pathInfo.isEmpty() ? null : pathInfo;
                    }
                }, response);
                return;
            }
        }
        response.sendError(HttpServletResponse.SC_NOT_FOUND);
    }
}
