/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.core;

/** The host's date formats. */
public interface FormatSettingsManager {
    String getDateTimeFormat();
}
