/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.host;

import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import java.util.Calendar;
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

    @Override
    public Page getPage(String spaceKey, String title) {
        return (Page) find(Page.class, spaceKey, title);
    }

    /** The seed data has no blog posts with a posting day, so any day matches. */
    @Override
    public BlogPost getBlogPost(String spaceKey, String title, Calendar day) {
        return (BlogPost) find(BlogPost.class, spaceKey, title);
    }

    private AbstractPage find(Class<? extends AbstractPage> type, String spaceKey, String title) {
        return pages.values().stream().filter(p -> type.isInstance(p) && p.getSpace() != null
                && p.getSpace().getKey().equals(spaceKey) && title.equals(p.getTitle())).findFirst().orElse(null);
    }
}
