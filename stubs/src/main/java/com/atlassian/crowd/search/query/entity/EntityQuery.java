/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.crowd.search.query.entity;

import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.search.EntityDescriptor;
import java.util.Objects;

/** A directory search: what to find and return, the restriction, the start index and the maximum. */
public class EntityQuery<T> {
    private final Class<T> returnType;
    private final EntityDescriptor entityDescriptor;
    private final SearchRestriction searchRestriction;
    private final int startIndex;
    private final int maxResults;

    public EntityQuery(Class<T> returnType, EntityDescriptor entityDescriptor, SearchRestriction searchRestriction,
                       int startIndex, int maxResults) {
        if (startIndex < 0 || maxResults < 0) {
            throw new IllegalArgumentException("startIndex and maxResults must not be negative");
        }
        this.returnType = Objects.requireNonNull(returnType);
        this.entityDescriptor = Objects.requireNonNull(entityDescriptor);
        this.searchRestriction = Objects.requireNonNull(searchRestriction);
        this.startIndex = startIndex;
        this.maxResults = maxResults;
    }

    public Class<T> getReturnType() {
        return returnType;
    }

    public EntityDescriptor getEntityDescriptor() {
        return entityDescriptor;
    }

    public SearchRestriction getSearchRestriction() {
        return searchRestriction;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getMaxResults() {
        return maxResults;
    }

    @Override
    public String toString() {
        return entityDescriptor + " where " + searchRestriction + " from " + startIndex + " at most " + maxResults;
    }
}
