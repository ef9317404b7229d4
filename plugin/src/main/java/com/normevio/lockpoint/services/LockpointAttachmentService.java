/*
 * Injectable wrapper over Confluence's AttachmentManager that fetches an attachment either by its
 * id or by file name within a given content object. Results come straight from the manager,
 * including whatever it returns when nothing matches.
 */
package com.normevio.lockpoint.services;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component
public class LockpointAttachmentService {
    private final AttachmentManager attachmentManager;

    @Inject
    public LockpointAttachmentService(@ComponentImport AttachmentManager attachmentManager) {
        this.attachmentManager = attachmentManager;
    }

    public Attachment getAttachmentById(long id) {
        return attachmentManager.getAttachment(id);
    }

    public Attachment getAttachmentByFilename(final ContentEntityObject content, final String fileName) {
        return attachmentManager.getAttachment(content, fileName);
    }
}
