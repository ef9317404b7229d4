/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.crowd.search.query.entity.restriction;

import com.atlassian.crowd.embedded.api.SearchRestriction;
import java.util.List;

/** Restrictions joined so that an entity must meet every one of them. */
public final class AllOfRestriction implements SearchRestriction {
    private final List<SearchRestriction> restrictions;

    public AllOfRestriction(List<SearchRestriction> restrictions) {
        this.restrictions = List.copyOf(restrictions);
    }

    public List<SearchRestriction> getRestrictions() {
        return restrictions;
    }

    @Override
    public String toString() {
        return "all of " + restrictions;
    }
}
