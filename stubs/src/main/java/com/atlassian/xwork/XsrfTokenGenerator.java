/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.xwork;

import javax.servlet.http.HttpServletRequest;

/** Makes the token that guards a request against cross-site forgery, and names its parameter. */
public interface XsrfTokenGenerator {
    String getXsrfTokenName();

    /** The session's token; without one, a new one when create is true, else null. */
    String getToken(HttpServletRequest request, boolean create);

    String generateToken(HttpServletRequest request);
}
