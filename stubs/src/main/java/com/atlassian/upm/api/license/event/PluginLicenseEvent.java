/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.upm.api.license.event;

/** The plug-in's licence was changed. */
public class PluginLicenseEvent {
}
