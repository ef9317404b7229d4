/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.plugin.webresource;

/** The query parameters of a web-resource URL, as read back by a URL-reading condition. */
public interface QueryParams {
}
