/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.host;

import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.PageManager;

/** The host's content is its pages and blog posts, so content is found through the PageManager. */
public class PageContentEntityManager implements ContentEntityManager {
    private final PageManager pageManager;

    public PageContentEntityManager(PageManager pageManager) {
        this.pageManager = pageManager;
    }

    @Override
    public ContentEntityObject getById(long id) {
        return pageManager.getAbstractPage(id);
    }
}
