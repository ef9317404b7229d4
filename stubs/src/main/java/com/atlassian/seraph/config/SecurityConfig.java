/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.seraph.config;

import com.atlassian.seraph.auth.Authenticator;

/** The login configuration. */
public interface SecurityConfig {
    Authenticator getAuthenticator();
}
