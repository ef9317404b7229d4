/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.struts.xsrf;

import javax.servlet.http.HttpServletRequest;

/** Makes and hands out the token that guards a request against cross-site forgery, and names its parameter. */
public interface XsrfTokenGenerator {
    String getXsrfTokenName();

    /** The request's token; when it has none, a new one if create is true, else null. */
    String getToken(HttpServletRequest request, boolean create);

    String generateToken(HttpServletRequest request);
}
