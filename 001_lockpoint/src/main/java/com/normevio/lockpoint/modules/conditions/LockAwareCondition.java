/*
 * Base for web conditions that depend on an attachment's lock. The framework-facing
 * shouldDisplay(Map) finds the attachment, applies the filters set by the constructor flags, then
 * loads the lock and hands it to the subclass's shouldDisplay(AttachmentLock). Subclasses only
 * ever receive a lock that exists for an attachment on a page.
 */
package com.normevio.lockpoint.modules.conditions;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.plugin.descriptor.web.DefaultWebInterfaceContext;
import com.atlassian.plugin.web.Condition;
import com.normevio.lockpoint.AttachmentLock;
import com.normevio.lockpoint.activeobjects.exceptions.LockpointAttachmentNotFoundException;
import com.normevio.lockpoint.activeobjects.services.LockService;
import com.normevio.lockpoint.locks.LockHelper;

import java.util.Map;

import javax.annotation.Nullable;

public abstract class LockAwareCondition implements Condition {
    private LockService lockService;

    protected final LockHelper lockHelper;

    /**
     * When true, a context containing the "fromAttachmentsMacro" key is shown before any
     * attachment or lock check.
     */
    private final boolean allowFromAttachmentsMacro;
    /**
     * Chooses between the raw "attachment" context entry and the one resolved by the web interface
     * context.
     */
    private final boolean readsAttachmentFromMap;
    /**
     * Result returned for attachments whose container is not an AbstractPage. A null container
     * also falls into this case.
     */
    private final boolean displayWhenNotOnPage;

    public LockAwareCondition(
            LockService lockService,
            LockHelper lockHelper,
            boolean allowFromAttachmentsMacro,
            boolean readsAttachmentFromMap,
            boolean displayWhenNotOnPage) {
        this.lockService = lockService;
        this.lockHelper = lockHelper;
        this.allowFromAttachmentsMacro = allowFromAttachmentsMacro;
        this.readsAttachmentFromMap = readsAttachmentFromMap;
        this.displayWhenNotOnPage = displayWhenNotOnPage;
    }

    @Override
    public void init(Map<String, String> params) {
    }

    public abstract boolean shouldDisplay(AttachmentLock attachmentLock);

    /**
     * Called before the null check, so an override must cope with a null attachment.
     */
    protected boolean isAttachmentAllowed(@Nullable Attachment attachment) {
        // override this to disallow on some attachments
        return true;
    }

    @Override
    public final boolean shouldDisplay(Map context) {
        final Attachment attachment;

        if (readsAttachmentFromMap) {
            attachment = (Attachment) context.get("attachment");
        }
        else {
            final DefaultWebInterfaceContext webInterfaceContext = DefaultWebInterfaceContext.createFrom(context);
            attachment = webInterfaceContext.getAttachment();
        }

        if (!isAttachmentAllowed(attachment)) {
            return false;
        }
        // The key only needs to be present, and its value is ignored. This shortcut comes before
        // the null check, so it can show the item even when no attachment was found.
        if (allowFromAttachmentsMacro) {
            if (context.containsKey("fromAttachmentsMacro")) {
                return true;
            }
        }
        if (attachment == null) {
            return false;
        }
        // attachments whose container is not a page use the configured default
        ContentEntityObject object = attachment.getContainer();
        if (!(object instanceof AbstractPage)) {
            return displayWhenNotOnPage;
        }

        // An attachment on a page without a lock record is hidden rather than passed to the
        // subclass.
        try {
            AttachmentLock attachmentLock = lockService.getLock(attachment);
            return shouldDisplay(attachmentLock);
        } catch (LockpointAttachmentNotFoundException e) {
            // no lock record exists for this attachment
            return false;
        }
    }
}
