/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.Versioned;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import java.util.Locale;

/** A file attached to a page or blog post. */
public class Attachment extends ContentEntityObject implements Versioned {
    private String fileName;
    private ContentEntityObject container;
    private Space space;
    private Attachment latestVersion;
    private int version = 1;
    private ConfluenceUser creator;
    private long fileSize;
    private String mediaType;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /** What follows the file name's last dot, as written; empty when the name has no dot. */
    public String getFileExtension() {
        if (fileName == null) {
            return "";
        }
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? "" : fileName.substring(dot + 1);
    }

    /** The media type given on upload; without one, guessed from the file name; null when unknown. */
    public String getMediaType() {
        if (mediaType != null) {
            return mediaType;
        }
        return fileName == null ? null : java.net.URLConnection.guessContentTypeFromName(fileName);
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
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

    /** Who uploaded the attachment's first version; null when unknown or anonymous. */
    public ConfluenceUser getCreator() {
        return creator;
    }

    public void setCreator(ConfluenceUser creator) {
        this.creator = creator;
    }

    /** The size of this version's bytes. */
    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    /** The size for people to read, such as "512 B", "1.5 kB" or "2.0 MB". */
    public String getNiceFileSize() {
        if (fileSize < 1024) {
            return fileSize + " B";
        }
        String[] units = {"kB", "MB", "GB", "TB"};
        double size = fileSize;
        int unit = -1;
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(Locale.ROOT, "%.1f %s", size, units[unit]);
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
