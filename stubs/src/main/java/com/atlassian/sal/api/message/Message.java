/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.sal.api.message;

/** A message that an upgrade task reports back; the plug-in reports none. */
public interface Message {
}
