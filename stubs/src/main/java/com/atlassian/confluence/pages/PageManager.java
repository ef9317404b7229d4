/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.pages;

import java.util.Calendar;

/** Finds pages and blog posts by id. */
public interface PageManager {
    /** Null when no page or blog post has the id. */
    AbstractPage getAbstractPage(long id);

    /** Null when the space has no page of the title. */
    Page getPage(String spaceKey, String title);

    /** Null when the space has no blog post of the title posted that day. */
    BlogPost getBlogPost(String spaceKey, String title, Calendar day);
}
