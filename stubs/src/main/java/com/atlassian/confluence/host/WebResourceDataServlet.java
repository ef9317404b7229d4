/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.host;

import com.atlassian.webresource.api.data.WebResourceDataProvider;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The data that the enabled plug-in's web resources hand a page, by complete key, at
 * /plugins/webresource-data/{plugin}:{resource}.{data}, as the JSON its provider writes.
 */
public class WebResourceDataServlet extends HttpServlet {
    private final Map<String, WebResourceDataProvider> providers = new ConcurrentHashMap<>();

    void add(String key, WebResourceDataProvider provider) {
        providers.put(key, provider);
    }

    void removeAll() {
        providers.clear();
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        WebResourceDataProvider provider = request.getPathInfo() == null ? null
                : providers.get(request.getPathInfo().substring(1));
        if (provider == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        provider.get().write(response.getWriter());
    }
}
