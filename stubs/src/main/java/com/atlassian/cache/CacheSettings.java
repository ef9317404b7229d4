/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.cache;

/** How a cache is to be kept; one node keeps every cache whole, so the stand-in holds nothing. */
public final class CacheSettings {
}
