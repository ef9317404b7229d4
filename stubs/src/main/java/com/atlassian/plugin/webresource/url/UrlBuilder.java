/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.plugin.webresource.url;

/** Collects what a URL-reading condition adds to a web-resource URL. */
public interface UrlBuilder {
}
