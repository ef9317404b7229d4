/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.host;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * The servlet filters of the enabled plug-in, in the order of their weights, each on its URL
 * patterns; Confluence adds them when the plug-in is enabled and removes them when it is not.
 */
public class PluginFilters implements Filter {

    private static final class Entry {
        final Filter filter;
        final List<String> patterns;

        Entry(Filter filter, List<String> patterns) {
            this.filter = filter;
            this.patterns = patterns;
        }

        boolean matches(String path) {
            return patterns.stream().anyMatch(p -> p.equals("/*") || p.equals(path)
                    || (p.endsWith("/*") && path.startsWith(p.substring(0, p.length() - 1))));
        }
    }

    private final List<Entry> filters = new CopyOnWriteArrayList<>();

    public void add(Filter filter, List<String> patterns, FilterConfig config) throws ServletException {
        filter.init(config);
        filters.add(new Entry(filter, patterns));
    }

    public void removeAll() {
        filters.forEach(e -> e.filter.destroy());
        filters.clear();
    }

    @Override
    public void init(FilterConfig config) {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest http = (HttpServletRequest) request;
        String path = http.getRequestURI().substring(http.getContextPath().length());
        new FilterChain() {
            private int next = 0;

            @Override
            public void doFilter(ServletRequest req, ServletResponse res) throws IOException, ServletException {
                while (next < filters.size()) {
                    Entry entry = filters.get(next++);
                    if (entry.matches(path)) {
                        entry.filter.doFilter(req, res, this);
                        return;
                    }
                }
                chain.doFilter(req, res);
            }
        }.doFilter(request, response);
    }

    @Override
    public void destroy() {
        removeAll();
    }
}
