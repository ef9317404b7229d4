package com.normevio.lockpoint.modules.conditions;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.plugin.descriptor.web.DefaultWebInterfaceContext;
import com.atlassian.plugin.web.Condition;
import com.normevio.lockpoint.AttachmentLockInfo;
import com.normevio.lockpoint.activeobjects.exceptions.LockpointAttachmentNotFoundException;
import com.normevio.lockpoint.activeobjects.services.LockService;
import com.normevio.lockpoint.locks.LockHelper;

import java.util.Map;

import javax.annotation.Nullable;

/**
 * Base class for conditions which fetch the Attachment information for this item.
 */
public abstract class LockAwareCondition implements Condition
{
    private LockService lockService;
    protected final LockHelper lockHelper;
    private final boolean includeAttachmentsMacro;
    private final boolean attachmentFromMap;
    private final boolean nonPageResult;

    /**
     * Constructor for a Confluence Condition to work with locks.
     * @param lockService service for fetching locks
     * @param lockHelper lock helper
     * @param includeAttachmentsMacro whether this condition can include items added via the attachments macro
     * @param attachmentFromMap whether the attachment is read from the context map's "attachment" entry
     * @param nonPageResult result if the attachment is not associated to a Page
     */
    public LockAwareCondition(LockService lockService, LockHelper lockHelper, boolean includeAttachmentsMacro, boolean attachmentFromMap, boolean nonPageResult)
    {
        this.lockService = lockService;
        this.lockHelper = lockHelper;
        this.includeAttachmentsMacro = includeAttachmentsMacro;
        this.attachmentFromMap = attachmentFromMap;
        this.nonPageResult = nonPageResult;
    }

    @Override
    public void init(Map<String, String> params)
    {
    }

    /**
     * Make a decision as to whether to display this to the user
     * @param attachmentLockInfo information about the lock status of a file
     * @return whether the webItem should appear for this request
     */
    public abstract boolean shouldDisplay(AttachmentLockInfo attachmentLockInfo);

    protected boolean isAttachmentAllowed(@Nullable Attachment attachment)
    {
        return true;
    }

    public final boolean shouldDisplay(Map map)
    {
        final Attachment attachment;
        if (attachmentFromMap)
        {
            attachment = (Attachment) map.get("attachment");
        } else
        {
            final DefaultWebInterfaceContext context = DefaultWebInterfaceContext.createFrom(map);
            attachment = context.getAttachment();
        }

        if (!isAttachmentAllowed(attachment))
            return false;
        if (includeAttachmentsMacro && map.containsKey("fromAttachmentsMacro"))
            return true;
        if (attachment == null)
            return false;
        ContentEntityObject container = attachment.getContainer();
        if (!(container instanceof AbstractPage))
            return nonPageResult;

        try
        {
            return shouldDisplay(lockService.getLock(attachment));
        } catch (LockpointAttachmentNotFoundException e)
        {
            return false;
        }
    }
}
