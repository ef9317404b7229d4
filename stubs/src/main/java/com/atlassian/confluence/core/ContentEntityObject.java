/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.core;

/** A piece of content that holds attachments. */
public abstract class ContentEntityObject {
    private long id;
    private String title;
    private boolean deleted;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** True once the content is in the trash. */
    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    /** Where the content is viewed, below the host's context path. */
    public String getUrlPath() {
        return "/pages/viewpage.action?pageId=" + id;
    }
}
