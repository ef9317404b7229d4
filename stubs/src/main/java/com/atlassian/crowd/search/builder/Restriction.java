/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.crowd.search.builder;

import com.atlassian.crowd.search.query.entity.restriction.Property;
import com.atlassian.crowd.search.query.entity.restriction.TermRestriction;

/** Builds a restriction on one property of the entities searched. */
public final class Restriction {
    private Restriction() {
    }

    public static <V> TermBuilder<V> on(Property<V> property) {
        return new TermBuilder<>(property);
    }

    /** The property chosen; the match mode and value complete the restriction. */
    public static final class TermBuilder<V> {
        private final Property<V> property;

        private TermBuilder(Property<V> property) {
            this.property = property;
        }

        public TermRestriction<V> containing(V value) {
            return new TermRestriction<>(property, TermRestriction.MatchMode.CONTAINS, value);
        }

        public TermRestriction<V> exactlyMatching(V value) {
            return new TermRestriction<>(property, TermRestriction.MatchMode.EXACTLY_MATCHES, value);
        }
    }
}
