/*
 * Builds the HTML for an attachment list column that marks a locked attachment, asking LockHelper
 * whether it counts as locked, whether the given user holds the lock and who the owner is. A
 * global setting decides whether the owner's name follows the icon. Both public methods run inside
 * a profiling span that try-with-resources closes on every return path.
 */
package com.normevio.lockpoint.locks;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.HtmlUtil;
import com.normevio.lockpoint.ProfilingSpan;
import com.normevio.lockpoint.Profiler;
import com.normevio.lockpoint.settings.LockpointGlobalSettingsManager;
import com.normevio.lockpoint.AttachmentLockInfo;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component
public class AttachmentHtmlLockStatusGenerator
{
    private final LockpointGlobalSettingsManager globalSettings;
    private final LockHelper lockHelper;

    @Inject
    public AttachmentHtmlLockStatusGenerator(
        LockpointGlobalSettingsManager globalSettings,
        LockHelper lockHelper)
    {
        this.globalSettings = globalSettings;
        this.lockHelper = lockHelper;
    }

    public String getAttachmentColumnHtmlFromAugmentedLock(AttachmentLockInfo lockInfo, ConfluenceUser user)
    {
        try (ProfilingSpan span = Profiler.startNestedSpan("AttHtmlLockStatusGenerator#getAttachmentColumnHtml.inner"))
        {
            // An unlocked attachment, one in a space where locking is not enabled, or one with no
            // space yields an empty string, so the column stays blank.
            if (!lockHelper.isLockedByAnyone(lockInfo))
            {
                return "";
            }

            final StringBuilder html = new StringBuilder();

            final boolean lockedByUser = lockHelper.isLockedByGivenUser(lockInfo, user);

            // The class picks the icon style: lockedbyme when the user's key equals the stored
            // owner key, otherwise lockedbysomeoneelse, which includes a null user.
            html.append("<div data-attachment-id=\"").append(lockInfo.getAttachment().getId())
                .append("\" class=\"lockpointicon ").append(lockedByUser ? "lockedbyme" : "lockedbysomeoneelse").append("\">&nbsp;</div>");

            if (getShowAttachmentOwners())
            {
                ConfluenceUser lockOwner = lockHelper.getLockOwnerUser(lockInfo);
                // The name is HTML-encoded; an owner key that no longer resolves to a user adds
                // nothing, leaving only the icon.
                html.append(lockOwner != null ? HtmlUtil.htmlEncode(lockOwner.getFullName()) : "");
            }

            return html.toString();
        }
    }

    public boolean getShowAttachmentOwners()
    {
        try (ProfilingSpan span = Profiler.startNestedSpan("AttHtmlLockStatusGenerator#getShowAttachmentOwners"))
        {
            return globalSettings.getShowAttachmentOwners();
        }
    }
}
