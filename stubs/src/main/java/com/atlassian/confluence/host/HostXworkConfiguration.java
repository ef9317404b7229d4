/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.host;

import com.opensymphony.xwork.ObjectFactory;
import com.opensymphony.xwork.config.ConfigurationManager;

/**
 * XWork 1 in the host, as a Confluence before 8.0 runs it: XWork's ConfigurationManager reads
 * xwork.xml (its packages and attachment actions) when the host reports such a version, building its
 * actions, interceptors and results with the host's factory; a host of 8.0 on runs Struts alone and
 * leaves no XWork 1 configuration behind.
 */
final class HostXworkConfiguration {
    /** The first Confluence version that runs Struts instead of XWork 1. */
    private static final int FIRST_STRUTS_MAJOR = 8;

    private HostXworkConfiguration() {
    }

    /** True when the version runs XWork 1. */
    static boolean configure(String version) {
        ConfigurationManager.destroyConfiguration();
        if (Integer.parseInt(version.split("\\.")[0]) < FIRST_STRUTS_MAJOR) {
            ObjectFactory.setObjectFactory(new HostObjectFactory.Xwork());
            ConfigurationManager.getConfiguration();
            return true;
        }
        return false;
    }
}
