/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.upm.api.license.entity;

/** The kinds of licence that the plug-in tells apart. */
public enum LicenseType {
    DEVELOPER,
    COMMUNITY,
    NON_PROFIT,
    OPEN_SOURCE
}
