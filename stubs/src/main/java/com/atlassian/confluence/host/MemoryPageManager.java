/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.host;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The host's pages and blog posts, held in memory by id. */
public class MemoryPageManager implements PageManager {
    private final Map<Long, AbstractPage> pages = new ConcurrentHashMap<>();

    public void add(AbstractPage page) {
        pages.put(page.getId(), page);
    }

    @Override
    public AbstractPage getAbstractPage(long id) {
        return pages.get(id);
    }
}
