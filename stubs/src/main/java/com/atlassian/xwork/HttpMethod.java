/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.xwork;

/** The HTTP methods that an action method may be limited to. */
public enum HttpMethod {
    GET,
    POST
}
