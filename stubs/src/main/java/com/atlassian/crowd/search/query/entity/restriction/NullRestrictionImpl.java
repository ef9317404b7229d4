/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.crowd.search.query.entity.restriction;

import com.atlassian.crowd.embedded.api.SearchRestriction;

/** No restriction: every entity matches. */
public final class NullRestrictionImpl implements SearchRestriction {
    public static final NullRestrictionImpl INSTANCE = new NullRestrictionImpl();

    private NullRestrictionImpl() {
    }

    @Override
    public String toString() {
        return "anything";
    }
}
