/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.pages.actions;

import com.atlassian.confluence.pages.AbstractPage;

/** An action that works on one page or blog post. */
public interface PageAware {
    void setPage(AbstractPage page);
}
