/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.crowd.embedded.api;

import com.atlassian.crowd.search.query.entity.EntityQuery;

/** The host's directory of users and groups, searched with an entity query. */
public interface CrowdService {
    /** The entities the query matches, from its start index and at most its maximum, as its return type. */
    <T> Iterable<T> search(EntityQuery<T> query);
}
