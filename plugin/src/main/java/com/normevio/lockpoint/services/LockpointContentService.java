/*
 * Injectable lookup service over Confluence's PageManager and the contentEntityManager bean. It
 * finds pages by space key and title, any page or blog post by id, blog posts by space, title and
 * posting day, and any content entity by id. Each method forwards directly, so not-found handling
 * is left to the managers.
 */
package com.normevio.lockpoint.services;

import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.Calendar;

import javax.inject.Inject;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class LockpointContentService {
    private final ContentEntityManager contentEntityManager;
    private final PageManager pageManager;

    @Inject
    public LockpointContentService(
            @ComponentImport @Qualifier("contentEntityManager") ContentEntityManager contentEntityManager,
            @ComponentImport PageManager pageManager) {
        this.contentEntityManager = contentEntityManager;
        this.pageManager = pageManager;
    }

    public Page getPageByTitle(final String spaceKey, final String pageTitle) {
        return pageManager.getPage(spaceKey, pageTitle);
    }

    public AbstractPage getAbstractPageById(final long pageId) {
        return pageManager.getAbstractPage(pageId);
    }

    /**
     * Blog posts are found by title within a day, so the same title posted on another day needs
     * its own Calendar value.
     */
    public BlogPost getBlogPostByDay(final String spaceKey, final String title, final Calendar day) {
        return pageManager.getBlogPost(spaceKey, title, day);
    }

    public ContentEntityObject getCEOById(final long id) {
        return contentEntityManager.getById(id);
    }
}
