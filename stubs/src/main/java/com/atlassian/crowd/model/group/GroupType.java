/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.crowd.model.group;

/** The kind of group a group search looks at. */
public enum GroupType {
    GROUP
}
