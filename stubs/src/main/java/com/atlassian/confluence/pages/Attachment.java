/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.Versioned;
import com.atlassian.confluence.spaces.Space;

/** A file attached to a page or blog post. */
public class Attachment extends ContentEntityObject implements Versioned {
    private String fileName;
    private ContentEntityObject container;
    private Space space;
    private Attachment latestVersion;
    private int version = 1;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public ContentEntityObject getContainer() {
        return container;
    }

    public void setContainer(ContentEntityObject container) {
        this.container = container;
    }

    public Space getSpace() {
        return space;
    }

    public void setSpace(Space space) {
        this.space = space;
    }

    /** Counts from 1. */
    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /** An older version names its latest one; the latest names none. */
    public void setLatestVersion(Attachment latestVersion) {
        this.latestVersion = latestVersion;
    }

    @Override
    public boolean isLatestVersion() {
        return latestVersion == null;
    }

    @Override
    public Versioned getLatestVersion() {
        return latestVersion == null ? this : latestVersion;
    }
}
