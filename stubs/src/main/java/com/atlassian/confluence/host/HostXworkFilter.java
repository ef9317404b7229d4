/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.host;

import com.opensymphony.webwork.dispatcher.ServletDispatcher;
import com.opensymphony.xwork.ActionContext;
import com.opensymphony.xwork.config.ConfigurationManager;
import java.io.IOException;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * A Confluence before 8.0 runs its actions with XWork 1: the .action requests of the namespaces of
 * XWork 1's configuration go to WebWork's dispatcher (the servlet named {@link #DISPATCHER}), the
 * others on to Struts.
 */
final class HostXworkFilter implements Filter {
    static final String DISPATCHER = "xwork";

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        String path = ((HttpServletRequest) request).getServletPath();
        if (path.endsWith(".action") && ConfigurationManager.getConfiguration().getRuntimeConfiguration()
                .getActionConfigs().containsKey(ServletDispatcher.getNamespaceFromServletPath(path))) {
            try {
                request.getServletContext().getNamedDispatcher(DISPATCHER).forward(request, response);
            } finally {
                // XWork 1 leaves the request's action context on the thread.
                ActionContext.setContext(null);
            }
        } else {
            chain.doFilter(request, response);
        }
    }
}
