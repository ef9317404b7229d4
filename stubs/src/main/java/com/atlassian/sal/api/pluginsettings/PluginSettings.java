/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.sal.api.pluginsettings;

/** Values kept by key for a plug-in. */
public interface PluginSettings {
    /** Null when nothing is kept under the key. */
    Object get(String key);

    /** Keeps the value under the key and hands back the value it replaces. */
    Object put(String key, Object value);

    /** Forgets the key and hands back the value it had. */
    Object remove(String key);
}
