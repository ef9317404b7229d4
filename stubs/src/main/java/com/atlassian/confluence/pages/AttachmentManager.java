/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

/** Finds attachments by id, or by their page and file name. */
public interface AttachmentManager {
    Attachment getAttachment(long id);

    Attachment getAttachment(ContentEntityObject content, String fileName);
}
