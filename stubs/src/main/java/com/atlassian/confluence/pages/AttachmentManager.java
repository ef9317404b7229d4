/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/** Finds attachments by id, or by their page and file name; keeps new ones and removes them. */
public interface AttachmentManager {
    Attachment getAttachment(long id);

    /** The latest version; null when the content has no attachment of the name. */
    Attachment getAttachment(ContentEntityObject content, String fileName);

    /** Null when the content has no such version of the attachment. */
    Attachment getAttachment(ContentEntityObject content, String fileName, int version);

    /**
     * Keeps the attachment and its bytes; with a previous version, as the next version of it. An
     * attachment with id 0 is given a new id.
     */
    void saveAttachment(Attachment attachment, Attachment previousVersion, InputStream data) throws IOException;

    /** The latest version of each attachment of the content, by file name. */
    List<Attachment> getLatestVersionsOfAttachments(ContentEntityObject content);

    /** Renames the attachment, with all its versions, and puts it on the content given. */
    void moveAttachment(Attachment attachment, String newFileName, ContentEntityObject newContent);

    /** Removes the attachment with all its versions. */
    void removeAttachmentFromServer(Attachment attachment);

    /** Removes one version; when it was the latest, the newest one left becomes the latest. */
    void removeAttachmentVersionFromServer(Attachment version);
}
