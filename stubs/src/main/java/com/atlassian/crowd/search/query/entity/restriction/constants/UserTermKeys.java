/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.crowd.search.query.entity.restriction.constants;

import com.atlassian.crowd.search.query.entity.restriction.Property;

/** The user properties a restriction can test. */
public final class UserTermKeys {
    public static final Property<String> DISPLAY_NAME = new Property<>("displayName");

    private UserTermKeys() {
    }
}
