/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.seraph.auth;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Logs a user in by name and password. */
public interface Authenticator {
    boolean login(HttpServletRequest request, HttpServletResponse response, String username, String password)
            throws Exception;
}
