/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.pages.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.PermissionManager;

/** The host's base of the attachment actions on one page, named by the pageId parameter. */
public abstract class AbstractPageAwareAction extends ConfluenceActionSupport implements PageAware {
    protected PageManager pageManager;
    protected AttachmentManager attachmentManager;
    protected PermissionManager permissionManager;
    private AbstractPage page;

    public void setPageManager(PageManager pageManager) {
        this.pageManager = pageManager;
    }

    public void setAttachmentManager(AttachmentManager attachmentManager) {
        this.attachmentManager = attachmentManager;
    }

    public void setPermissionManager(PermissionManager permissionManager) {
        this.permissionManager = permissionManager;
    }

    /** Sets the page with the id, as the PageManager finds it (null when there is none). */
    public void setPageId(long pageId) {
        setPage(pageManager.getAbstractPage(pageId));
    }

    /** 0 when the action has no page. */
    public long getPageId() {
        return page == null ? 0 : page.getId();
    }

    @Override
    public void setPage(AbstractPage page) {
        this.page = page;
    }

    public AbstractPage getPage() {
        return page;
    }
}
