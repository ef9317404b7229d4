/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.crowd.search.query.entity.restriction;

import com.atlassian.crowd.embedded.api.SearchRestriction;

/** One property tested against a value: containing it, or matching it exactly. */
public final class TermRestriction<V> implements SearchRestriction {
    /** How the property's value is compared with the restriction's value. */
    public enum MatchMode {
        CONTAINS,
        EXACTLY_MATCHES
    }

    private final Property<V> property;
    private final MatchMode matchMode;
    private final V value;

    public TermRestriction(Property<V> property, MatchMode matchMode, V value) {
        this.property = property;
        this.matchMode = matchMode;
        this.value = value;
    }

    public Property<V> getProperty() {
        return property;
    }

    public MatchMode getMatchMode() {
        return matchMode;
    }

    /** May be null, as the caller gave it. */
    public V getValue() {
        return value;
    }

    @Override
    public String toString() {
        return property + " " + matchMode + " " + value;
    }
}
