/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.crowd.search.query.entity;

import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.model.group.GroupType;
import com.atlassian.crowd.search.EntityDescriptor;

/** A directory search for groups of one type. */
public class GroupQuery<T> extends EntityQuery<T> {
    public GroupQuery(Class<T> returnType, GroupType groupType, SearchRestriction searchRestriction,
                      int startIndex, int maxResults) {
        super(returnType, EntityDescriptor.group(groupType), searchRestriction, startIndex, maxResults);
    }
}
