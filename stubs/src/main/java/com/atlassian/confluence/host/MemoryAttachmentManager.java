/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.host;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The host's attachments, held in memory. */
public class MemoryAttachmentManager implements AttachmentManager {
    private final Map<Long, Attachment> attachments = new ConcurrentHashMap<>();

    public void add(Attachment attachment) {
        attachments.put(attachment.getId(), attachment);
    }

    @Override
    public Attachment getAttachment(long id) {
        return attachments.get(id);
    }

    @Override
    public Attachment getAttachment(ContentEntityObject content, String fileName) {
        return attachments.values().stream()
                .filter(a -> a.isLatestVersion() && a.getContainer() != null
                        && a.getContainer().getId() == content.getId() && a.getFileName().equals(fileName))
                .findFirst().orElse(null);
    }
}
