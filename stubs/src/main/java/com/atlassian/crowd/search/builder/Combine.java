/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.crowd.search.builder;

import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.search.query.entity.restriction.AllOfRestriction;
import java.util.List;

/** Joins restrictions into one. */
public final class Combine {
    private Combine() {
    }

    public static SearchRestriction allOf(SearchRestriction... restrictions) {
        return new AllOfRestriction(List.of(restrictions));
    }
}
