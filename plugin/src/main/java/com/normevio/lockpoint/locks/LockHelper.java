/*
 * Answers lock questions about one attachment: whether locking applies in its space, whether and
 * by whom it is locked, whether a user may upload a new version, and how the lock is shown as text
 * or HTML. Every lock query first goes through isActiveInSpace, so an attachment in a space
 * without locking, or with no space, behaves as unlocked. The owner is stored as a user key string
 * and is resolved to a ConfluenceUser through UserAccessor only when a name, email or user object
 * is needed. Messages come from the i18n resolver, and dates use the viewing user's date format.
 */
package com.normevio.lockpoint.locks;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.HtmlUtil;
import com.atlassian.confluence.util.PlainTextToHtmlConverter;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserKey;
import com.normevio.lockpoint.settings.LockpointGlobalSettingsManager;
import com.normevio.lockpoint.licensing.LicenseManagerReason;
import com.normevio.lockpoint.licensing.SimpleLicenseManager;
import com.normevio.lockpoint.LicenseMessage;
import com.normevio.lockpoint.AttachmentLockInfo;
import com.normevio.lockpoint.UploadPermission;
import com.normevio.lockpoint.settings.SpaceAttributesManager;
import com.normevio.lockpoint.util.DateHelper;
import com.normevio.lockpoint.util.NullAcceptingDateFormat;

import java.util.Date;
import java.util.Locale;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class LockHelper
{
    private static final Logger logger = LoggerFactory.getLogger(LockHelper.class);

    private final SpaceAttributesManager spaceAttributes;
    private final UserAccessor userAccessor;
    private final LockpointGlobalSettingsManager globalSettings;
    private final I18nResolver i18nResolver;
    private final SimpleLicenseManager licenseManager;
    private final DateHelper dateHelper;

    @Inject
    public LockHelper(
        SpaceAttributesManager spaceAttributes,
        UserAccessor userAccessor,
        LockpointGlobalSettingsManager globalSettings,
        I18nResolver i18nResolver,
        SimpleLicenseManager licenseManager,
        DateHelper dateHelper)
    {
        this.spaceAttributes = spaceAttributes;
        this.userAccessor = userAccessor;
        this.globalSettings = globalSettings;
        this.i18nResolver = i18nResolver;
        this.licenseManager = licenseManager;
        this.dateHelper = dateHelper;
    }

    public boolean isActiveInSpace(AttachmentLockInfo lockInfo)
    {
        Space space = lockInfo.getSpace();

        // A null space counts as inactive, so every check built on this one treats space-less
        // attachments as unlocked.
        if (space == null || !spaceAttributes.isLockpointEnabledInSpace(space))
        {
            return false;
        }

        return true;
    }

    public boolean isLockedByAnyone(AttachmentLockInfo lockInfo)
    {
        if (!lockInfo.isLocked() || !this.isActiveInSpace(lockInfo))
        {
            return false;
        }

        return true;
    }

    public boolean isLockedWithWebDav(AttachmentLockInfo lockInfo)
    {
        // All three must hold, and the lock model's WebDAV flag is read only after isLocked
        // passes.
        if (!lockInfo.isLocked() || !lockInfo.getLockModel().isLockedWithWebDav() || !this.isActiveInSpace(lockInfo))
        {
            return false;
        }

        return true;
    }

    public String getLockOwner(AttachmentLockInfo lockInfo)
    {
        if (!lockInfo.isLocked() || !this.isActiveInSpace(lockInfo))
        {
            return null;
        }

        // The owner is a user key string, or null when unlocked or inactive; callers rely on that
        // null to mean no owner.
        return lockInfo.getLockModel().getOwner();
    }

    public ConfluenceUser getLockOwnerUser(AttachmentLockInfo lockInfo)
    {
        String userkey = getLockOwner(lockInfo);

        if (userkey != null)
        {
            // Callers check the result for null, which covers a key that no longer belongs to an
            // existing user.
            return userAccessor.getExistingUserByKey(new UserKey(userkey));
        }

        return null;
    }

    public String getLockOwnerDisplayName(AttachmentLockInfo lockInfo)
    {
        ConfluenceUser lockOwner = getLockOwnerUser(lockInfo);

        if (lockOwner != null)
        {
            return lockOwner.getFullName();
        }

        // Falls back to the raw user key when the user cannot be resolved, and is null when there
        // is no active lock.
        return getLockOwner(lockInfo);
    }

    public boolean isLockedByCurrentUser(AttachmentLockInfo lockInfo)
    {
        return isLockedByGivenUser(lockInfo, AuthenticatedUserThreadLocal.get());
    }

    public boolean isLockedByGivenUser(AttachmentLockInfo lockInfo, ConfluenceUser user)
    {
        if (user == null)
        {
            return false;
        }

        // The comparison is on user key strings; a blank key is rejected so it can never match.
        String userkey = user.getKey().getStringValue();

        if (StringUtils.isBlank(userkey))
        {
            return false;
        }

        // getLockOwner is null for unlocked or inactive attachments and equals(null) is false, so
        // that case never matches.
        return userkey.equals(getLockOwner(lockInfo));
    }

    public boolean isLockedByAnotherUser(AttachmentLockInfo lockInfo)
    {
        return isLockedByAnotherUser(lockInfo, AuthenticatedUserThreadLocal.get());
    }

    /**
     * True only for an active lock whose owner is not this user; with a null user
     * isLockedByGivenUser is false, so any active lock counts as another user's.
     */
    public boolean isLockedByAnotherUser(AttachmentLockInfo lockInfo, ConfluenceUser user)
    {
        final boolean lockedByUser = isLockedByGivenUser(lockInfo, user);

        if (lockedByUser || !isLockedByAnyone(lockInfo))
        {
            return false;
        }

        return true;
    }

    /**
     * Decides in order: an inactive space allows; any license reason other than ALMR_OK allows; an
     * unlocked file is allowed only if allowWithoutLock or the global setting says so, otherwise
     * denied with the must-be-checked-out message; a lock held by this user allows; any other lock
     * is denied naming the owner. For example, a file locked by someone else in an active,
     * licensed space returns a denial whose messages carry the file name and owner's display name.
     */
    public UploadPermission isUploadAllowed(AttachmentLockInfo lockInfo, ConfluenceUser user, boolean allowWithoutLock)
    {
        if (!isActiveInSpace(lockInfo))
        {
            return UploadPermission.ALLOWED;
        }

        final LicenseManagerReason reason = getLicenseReason();

        if (reason != LicenseManagerReason.ALMR_OK)
        {
            return UploadPermission.ALLOWED;
        }

        final String fileName = lockInfo.getFileName();

        // if not locked, check for preference to permit upload without lock
        if (!this.isLockedByAnyone(lockInfo))
        {
            // the caller may explicitly allow an upload without a lock
            if (allowWithoutLock || globalSettings.getPermitUploadWithoutLock())
            {
                return UploadPermission.ALLOWED;
            }

            final String messageKey = "com.obrono.plugins.lockpoint.filemustbecheckedout";
            // The HTML message gets entity-encoded arguments while the plain message uses the raw
            // file name.
            final String messageHtml = i18nResolver
                .getText(messageKey, PlainTextToHtmlConverter.encodeHtmlEntities(new Object[]{fileName}));

            final String messagePlain = i18nResolver.getText(messageKey, fileName);

            return new UploadPermission(false, messageHtml, messagePlain);
        }

        // if locked by current user, it's ok.
        if (this.isLockedByGivenUser(lockInfo, user))
        {
            return UploadPermission.ALLOWED;
        }

        // otherwise deny with message about who has locked the file
        final String messageKey = "com.obrono.plugins.lockpoint.filecheckedouttootheruser";
        final String owner = getLockOwnerDisplayName(lockInfo);
        final String messageHtml = i18nResolver
            .getText(messageKey, PlainTextToHtmlConverter.encodeHtmlEntities(new String[]{fileName, owner}));

        final String messagePlain = i18nResolver.getText(messageKey, fileName, owner);

        return new UploadPermission(false, messageHtml, messagePlain);
    }

    public String renderLockWarningAsHtml(AttachmentLockInfo lockInfo)
    {
        try
        {
            final String fileName = lockInfo.getFileName();

            // The user sentence comes back already HTML-encoded, possibly as a mailto link; only
            // the file name is encoded here.
            final String userSentence = getUserDisplayStringForLock(lockInfo);
            final String dateSentence = getFormattedLockDate(lockInfo);

            final String lockedByWho = i18nResolver.getText(
                "com.obrono.plugins.lockpoint.tooltip.lockedbysentence",
                userSentence,
                dateSentence);

            return "<div class=\"obrono-warning-nof\">"
                + "<div class=\"lockpointicon lockedbysomeoneelse\">&nbsp;\n"
                + "</div>\n"
                + "<div class=\"lpinnerattach\">\n"
                + "<span><strong>" + HtmlUtil.htmlEncode(fileName) + "</strong> \n" + lockedByWho + "\n</span>\n"
                + "</div>\n"
                + "</div><br/>";

        }
        catch (Exception ex)
        {
            // Any failure, including in i18n lookup or date formatting, is logged and replaced by
            // a literal marker so rendering continues.
            logger.error("Could not render attachment warning for " + lockInfo.getAttachment(), ex);
            return "*ERROR*";
        }
    }

    public String getLockedByOtherUserMessage(AttachmentLockInfo lockInfo)
    {
        return i18nResolver.getText(
            "com.obrono.plugins.lockpoint.filecheckedouttootheruser",
            lockInfo.getFileName(),
            this.getLockOwnerDisplayName(lockInfo));
    }

    public LicenseManagerReason getLicenseReason()
    {
        // Uses the JVM default locale, not the current user's.
        return licenseManager.getLicenseReason(Locale.getDefault(), true);
    }

    public LicenseMessage getLicenseStatus()
    {
        return licenseManager.getLicenseStatus(Locale.getDefault(), true);
    }

    public Date getLockDate(AttachmentLockInfo lockInfo)
    {
        // Reads the lock model's own flag rather than the space check, and the stored value is
        // taken as epoch milliseconds as java.util.Date expects.
        if (lockInfo.getLockModel().isLocked())
        {
            return new Date(lockInfo.getLockModel().getLockedDate());
        }
        return null;
    }

    public String getFormattedLockDate(AttachmentLockInfo lockInfo)
    {
        NullAcceptingDateFormat userFormat = dateHelper.getDateTimeFormatForUser(AuthenticatedUserThreadLocal.get());
        // The format is chosen for the viewing user, not the lock owner; a null date from an
        // unlocked model goes straight to the formatter, and a null result becomes an empty
        // string.
        String lockDate = userFormat.format(getLockDate(lockInfo));

        return lockDate != null ? lockDate : "";
    }

    public String getUserDisplayStringForLock(AttachmentLockInfo lockInfo)
    {
        ConfluenceUser lockOwner = getLockOwnerUser(lockInfo);

        if (lockOwner == null)
        {
            return "";
        }

        final String userDisplayName = HtmlUtil.htmlEncode(lockOwner.getFullName());
        final String userEmail = lockOwner.getEmail();

        // Only a non-blank email produces a mailto link; both address and name are HTML-encoded,
        // and a missing owner yields an empty string.
        if (!StringUtils.isBlank(userEmail))
        {
            return "<a href=\"mailto:" + HtmlUtil.htmlEncode(userEmail) + "\">" + userDisplayName + "</a>";
        }
        else
        {
            return userDisplayName;
        }
    }
}
