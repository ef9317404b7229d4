/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.upm.api.license.entity;

/** What is wrong with a licence; the plug-in only asks whether there is an error. */
public enum LicenseError {
}
