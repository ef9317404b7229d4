/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.host;

import com.atlassian.confluence.setup.BootstrapManager;

/** The host's start-up facts: the context path given when the host was made. */
public class FixedBootstrapManager implements BootstrapManager {
    private final String webAppContextPath;

    /** A null path is the root, "". */
    public FixedBootstrapManager(String webAppContextPath) {
        this.webAppContextPath = webAppContextPath != null ? webAppContextPath : "";
    }

    @Override
    public String getWebAppContextPath() {
        return webAppContextPath;
    }
}
