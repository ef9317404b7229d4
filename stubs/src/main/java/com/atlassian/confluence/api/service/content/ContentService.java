/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.api.service.content;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.id.ContentId;
import java.util.Optional;

/** Finds content by id. */
public interface ContentService {
    ContentFinder find(Expansion... expansions);

    /** A search for content, narrowed by id. */
    interface ContentFinder {
        SingleContentFetcher withId(ContentId id);
    }

    /** Fetches the one content found, if any. */
    interface SingleContentFetcher {
        Optional<Content> fetch();
    }
}
