/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.plugin;

/** One module of a plug-in, such as a web item. */
public interface ModuleDescriptor<T> {
    boolean isEnabled();
}
