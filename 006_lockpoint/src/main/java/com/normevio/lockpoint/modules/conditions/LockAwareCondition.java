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

/**
 * Base for conditions that depend on an attachment's lock. Subclasses supply the per-lock test and
 * may veto an attachment before any lookup.
 */
public abstract class LockAwareCondition implements Condition {
    private LockService lockService;

    protected final LockHelper lockHelper;

    private final boolean allowMacroAttachments;
    private final boolean attachmentFromMap;
    private final boolean showForNonPageContent;


    /**
     * Constructor used by inheriting classes.
     *
     * @param lockService           the service for reading and writing locks
     * @param allowMacroAttachments true if the condition can be invoked where
     *                              the attachments macro is positioned on the page, as well as on the attachment menu
     * @param attachmentFromMap     true if the attachment is provided in the map;
     *                              suitable only for the attachment menu
     * @param showForNonPageContent true if the condition can be invoked for non-page entities,
     *                              such as BlogPosts,
     */
    public LockAwareCondition(LockService lockService, LockHelper lockHelper,
                              boolean allowMacroAttachments,
                              boolean attachmentFromMap, boolean showForNonPageContent) {
        super();

        this.lockService = lockService;
        this.lockHelper = lockHelper;
        this.allowMacroAttachments = allowMacroAttachments;
        this.attachmentFromMap = attachmentFromMap;
        this.showForNonPageContent = showForNonPageContent;
    }

    /**
     * Ignored
     *
     * @param params params passed in from the Atlassian plugin; ignored
     */
    @Override
    public void init(Map<String, String> params) {
        // NOOP
    }

    /**
     * This is the per-lock hook for enforcing additional tests inside the condition evaluation.
     *
     * @param lock the lock and attachment being tested
     * @return true if the menu item/UI option represented by the inheriting class should be shown
     */
    public abstract boolean shouldDisplay(AttachmentLock lock);

    /**
     * Subclasses can evaluate the Attachment object here and return false if the system should not proceed further
     *
     * @param attachment the Attachment being tested
     * @return true if further lock evaluation should be permitted
     */
    protected boolean isAttachmentAllowed(@Nullable Attachment attachment) {
        return true;
    }

    /**
     * @param context the context map, which Atlassian populates for us -
     *                we extract the attachment from it in a type and context sensitive way
     * @return true if the condition passes; false if it fails
     */
    @Override
    public final boolean shouldDisplay(Map context) {
        Attachment attachment;

        // The raw map lookup suits the attachment menu; other locations get the attachment through
        // the web-interface context.
        if (attachmentFromMap) {
            attachment = (Attachment) context.get("attachment");
        } else {
            DefaultWebInterfaceContext webInterfaceContext = DefaultWebInterfaceContext.createFrom(context);
            attachment = webInterfaceContext.getAttachment();
        }

        // Runs before the null check, so overrides must accept a null attachment. A veto here wins
        // even for the attachments macro.
        if (!isAttachmentAllowed(attachment)) {
            return false;
        }

        if (allowMacroAttachments) {
            // From the attachments macro the condition passes without an attachment, a lock lookup
            // or the subclass test.
            if (context.containsKey("fromAttachmentsMacro")) {
                return true;
            }
        }

        if (attachment == null) {
            // No attachment in context
            return false;
        }

        ContentEntityObject contentEntity = attachment.getContainer();
        // Non-page containers such as blog posts skip the lock lookup and the subclass test
        // entirely; the constructor flag alone decides.
        if (!(contentEntity instanceof AbstractPage)) {
            return showForNonPageContent;
        }

        try {
            // An attachment with no lock record hides the item rather than failing the render.
            return shouldDisplay(lockService.getLock(attachment));
        } catch (LockpointAttachmentNotFoundException lanfe) {
            // We can't continue
            return false;
        }
    }
}
