/*
 * Display condition for the Gliffy link on an attachment. isAttachmentAllowed limits it to
 * attachments that are not null, whose media type is a Gliffy type, and only while the Gliffy
 * integration plugin is enabled. shouldDisplay then hides the link in a Lockpoint-enabled space
 * unless the current user holds the lock.
 */
package com.normevio.lockpoint.modules.conditions;

import com.atlassian.confluence.pages.Attachment;
import com.normevio.lockpoint.AttachmentLockInfo;
import com.normevio.lockpoint.activeobjects.services.LockService;
import com.normevio.lockpoint.locks.LockHelper;
import com.normevio.lockpoint.settings.SpaceAttributesManager;
import com.normevio.lockpoint.xrefs.PluginXrefManager;

import java.util.Locale;

import javax.annotation.Nullable;
import javax.inject.Inject;

/**
 * Don't display if plugin not enabled and then if plugin is enabled, apply logic
 * The attachment is recognised by its media type, which is either application/gliffy+xml
 * or application/gliffy+json.
 */
public class ConditionCanAccessGliffyLink extends LockAwareCondition
{
    private final PluginXrefManager pluginXrefManager;
    private final SpaceAttributesManager spaceAttributesManager;

    /**
     * Compared against a lower-cased media type, so every entry here must be written in lower
     * case.
     */
    private static final String[] gliffyMimeTypes = {"application/gliffy+xml", "application/gliffy+json"};

    @Inject
    public ConditionCanAccessGliffyLink(final PluginXrefManager pluginXrefManager, final SpaceAttributesManager spaceAttributesManager,
                                        final LockService lockService, final LockHelper lockHelper)
    {
        super(lockService, lockHelper, true, true, true);
        this.pluginXrefManager = pluginXrefManager;
        this.spaceAttributesManager = spaceAttributesManager;
    }

    private static boolean isGliffyAttachment(final Attachment attachment)
    {
        final String mimeType = attachment.getMediaType();
        if (mimeType == null)
        {
            return false;
        }

        // Lower-casing makes the match case-insensitive, so "Application/Gliffy+JSON" matches. The
        // comparison is otherwise exact, so a media type with extra parameters after the type does
        // not match.
        final String mimeTypeTest = mimeType.toLowerCase(Locale.US);
        for (final String gliffyMimeType : gliffyMimeTypes)
        {
            if (gliffyMimeType.equals(mimeTypeTest))
            {
                return true;
            }
        }

        return false;
    }

    @Override
    protected final boolean isAttachmentAllowed(@Nullable final Attachment attachment)
    {
        // The null check comes first, so the plugin lookup and the media-type test never see a
        // null attachment.
        return attachment != null && pluginXrefManager.isPluginEnabled("com.gliffy.integration.confluence") && isGliffyAttachment(attachment);
    }

    /**
     * In an enabled space this hides the link even when the attachment is unlocked, so there only
     * the lock holder sees it. Outside enabled spaces it is always shown.
     */
    @Override
    public boolean shouldDisplay(final AttachmentLockInfo attachmentLockInfo)
    {
        // Checks: not locked by current user and allowed in context
        if (spaceAttributesManager.isLockpointEnabledInSpace(attachmentLockInfo.getSpace()) &&
                !lockHelper.isLockedByCurrentUser(attachmentLockInfo))
        {
            return false;
        } else {
            return true;
        }
    }
}
