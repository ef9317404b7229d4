/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.util;

import com.atlassian.seraph.config.SecurityConfig;
import com.atlassian.spring.container.ContainerManager;
import javax.servlet.http.HttpServletRequest;

/** The login configuration of the running Confluence. */
public final class SeraphUtils {
    private SeraphUtils() {
    }

    /** Null when the host has none. */
    public static SecurityConfig getConfig(HttpServletRequest request) {
        return (SecurityConfig) ContainerManager.getComponent("securityConfig");
    }
}
