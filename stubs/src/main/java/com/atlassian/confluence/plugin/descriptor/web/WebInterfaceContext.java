/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.plugin.descriptor.web;

import java.util.Map;

/** What a web item is drawn for, as named parameters. */
public interface WebInterfaceContext {
    Map<String, Object> getParameters();
}
