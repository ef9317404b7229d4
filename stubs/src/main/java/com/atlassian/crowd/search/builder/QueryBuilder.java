/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.crowd.search.builder;

import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.restriction.NullRestrictionImpl;

/** Builds an entity query step by step: what to find, the restriction, the start, the maximum. */
public final class QueryBuilder {
    private QueryBuilder() {
    }

    public static <T> PartialEntityQuery<T> queryFor(Class<T> returnType, EntityDescriptor entityDescriptor) {
        return new PartialEntityQuery<>(returnType, entityDescriptor);
    }

    /** A query still being built; it has no restriction and starts at 0 until told otherwise. */
    public static final class PartialEntityQuery<T> {
        private final Class<T> returnType;
        private final EntityDescriptor entityDescriptor;
        private SearchRestriction restriction = NullRestrictionImpl.INSTANCE;
        private int startIndex;

        private PartialEntityQuery(Class<T> returnType, EntityDescriptor entityDescriptor) {
            this.returnType = returnType;
            this.entityDescriptor = entityDescriptor;
        }

        public PartialEntityQuery<T> with(SearchRestriction restriction) {
            this.restriction = restriction;
            return this;
        }

        public PartialEntityQuery<T> startingAt(int startIndex) {
            this.startIndex = startIndex;
            return this;
        }

        public EntityQuery<T> returningAtMost(int maxResults) {
            return new EntityQuery<>(returnType, entityDescriptor, restriction, startIndex, maxResults);
        }
    }
}
