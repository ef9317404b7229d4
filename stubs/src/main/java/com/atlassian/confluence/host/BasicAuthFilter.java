/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.host;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * The host's login: HTTP basic auth against the seed users. A request without credentials is
 * anonymous; wrong credentials get 401.
 */
public class BasicAuthFilter implements Filter {
    private final SeedUserAccessor users;

    public BasicAuthFilter(SeedUserAccessor users) {
        this.users = users;
    }

    @Override
    public void init(FilterConfig config) {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        String header = ((HttpServletRequest) request).getHeader("Authorization");
        SeedUser user = null;
        if (header != null && header.startsWith("Basic ")) {
            String[] credentials = new String(Base64.getDecoder().decode(header.substring(6)),
                    StandardCharsets.UTF_8).split(":", 2);
            user = users.getUserByName(credentials[0]);
            if (user == null || credentials.length < 2 || !user.hasPassword(credentials[1])) {
                HttpServletResponse http = (HttpServletResponse) response;
                http.setHeader("WWW-Authenticate", "Basic realm=\"Confluence\"");
                http.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }
        }
        AuthenticatedUserThreadLocal.set(user);
        try {
            // Confluence hands its filters and actions wrapped requests and responses.
            chain.doFilter(new HttpServletRequestWrapper((HttpServletRequest) request),
                    new HttpServletResponseWrapper((HttpServletResponse) response));
        } finally {
            AuthenticatedUserThreadLocal.set(null);
        }
    }

    @Override
    public void destroy() {
    }
}
