/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.crowd.search.query.entity.restriction.constants;

import com.atlassian.crowd.search.query.entity.restriction.Property;

/** The group properties a restriction can test. */
public final class GroupTermKeys {
    public static final Property<String> NAME = new Property<>("name");
    public static final Property<Boolean> ACTIVE = new Property<>("active");

    private GroupTermKeys() {
    }
}
