/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.pages;

/** Finds pages and blog posts by id. */
public interface PageManager {
    /** Null when no page or blog post has the id. */
    AbstractPage getAbstractPage(long id);
}
