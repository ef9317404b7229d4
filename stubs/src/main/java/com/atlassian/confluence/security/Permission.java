/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.security;

/** A right that a user may hold on a target. */
public enum Permission {
    ADMINISTER,
    VIEW,
    EDIT,
    REMOVE
}
