/*
 * Implements the integration service that outside callers use to read, lock and unlock
 * attachments. Each entry point resolves the user, either by name or from the authenticated
 * thread-local, loads the lock through the lock service and checks permission. Lock and unlock
 * work then runs inside the transaction template, passing mode, license, access and ownership
 * checks before the lock manager is called. Status, lock and unlock requests return a
 * ServiceResult carrying a success flag, status code, message, filtered AttachmentStatus and
 * column HTML. Once the mode is valid, an invalid license makes lock and unlock report success
 * without changing the lock.
 */
package com.normevio.lockpoint.integration;

import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.HtmlUtil;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.user.User;
import com.atlassian.xwork.XsrfTokenGenerator;
import com.normevio.lockpoint.AttachmentLockInfo;
import com.normevio.lockpoint.ProfilingSpan;
import com.normevio.lockpoint.Profiler;
import com.normevio.lockpoint.VersionInfo;
import com.normevio.lockpoint.activeobjects.exceptions.LockpointAttachmentNotFoundException;
import com.normevio.lockpoint.activeobjects.services.LockService;
import com.normevio.lockpoint.attdao.IntAttachmentRealm;
import com.normevio.lockpoint.licensing.LicenseManagerReason;
import com.normevio.lockpoint.licensing.SimpleLicenseManager;
import com.normevio.lockpoint.locks.AttachmentHtmlLockStatusGenerator;
import com.normevio.lockpoint.locks.LockHelper;
import com.normevio.lockpoint.locks.LockManager;
import com.normevio.lockpoint.util.DateHelper;
import com.normevio.lockpoint.util.LockpointUtil;
import com.normevio.lockpoint.util.NullAcceptingDateFormat;

import java.io.Serializable;
import java.util.Locale;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class LockpointIntegrationServiceImpl
        implements LockpointIntegrationService {

    private ContentEntityManager contentEntityManager;
    private PageManager pageManager;
    private UserAccessor userAccessor;
    private PermissionManager permissionManager;
    private LockpointUtil lockpointUtil;
    private XsrfTokenGenerator xsrfTokenGenerator;
    private TransactionTemplate transactionTemplate;
    private I18nResolver i18nResolver;
    private DateHelper dateHelper;
    private SimpleLicenseManager licenseManager;
    private LockService lockService;
    private LockManager lockManager;
    private LockHelper lockHelper;
    private AttachmentHtmlLockStatusGenerator attachmentHtmlLockStatusGenerator;
    private AttachmentStatusFactory attachmentStatusFactory;

    @Inject
    public LockpointIntegrationServiceImpl(
        @ComponentImport PageManager pageManager,
        @ComponentImport UserAccessor userAccessor,
        @ComponentImport PermissionManager permissionManager,
        LockpointUtil lockpointUtil,
        @ComponentImport XsrfTokenGenerator xsrfTokenGenerator,
        @ComponentImport TransactionTemplate transactionTemplate,
        @ComponentImport I18nResolver i18nResolver,
        DateHelper dateHelper,
        SimpleLicenseManager licenseManager,
        @ComponentImport @Qualifier("contentEntityManager")  ContentEntityManager contentEntityManager,
        LockService lockService,
        LockManager lockManager,
        LockHelper lockHelper,
        AttachmentHtmlLockStatusGenerator attachmentHtmlLockStatusGenerator,
        AttachmentStatusFactory attachmentStatusFactory
        ) {
        this.pageManager = pageManager;
        this.userAccessor = userAccessor;
        this.permissionManager = permissionManager;
        this.lockpointUtil = lockpointUtil;
        this.xsrfTokenGenerator = xsrfTokenGenerator;
        this.transactionTemplate = transactionTemplate;
        this.i18nResolver = i18nResolver;
        this.dateHelper = dateHelper;
        this.licenseManager = licenseManager;
        this.contentEntityManager = contentEntityManager;
        this.lockService = lockService;
        this.lockManager = lockManager;
        this.lockHelper = lockHelper;
        this.attachmentHtmlLockStatusGenerator = attachmentHtmlLockStatusGenerator;
        this.attachmentStatusFactory = attachmentStatusFactory;
    }

    /**
     * Loads the content entity by id and delegates to the object-based check. A null lookup result
     * yields false rather than an exception.
     */
    private Boolean isViewPermittedById(User user, long pageId) {
        try (ProfilingSpan profilingSpan = Profiler.startNestedSpan("LockIntSvcImpl#viewAccessPermitted.outer")) {
            ContentEntityObject ceo = contentEntityManager.getById(pageId);
            return isViewPermitted(user, ceo);
        }
    }

    /**
     * Null content is denied outright; otherwise the answer is the platform's VIEW permission on
     * that content.
     */
    private Boolean isViewPermitted(User user, ContentEntityObject ceo) {
        try (ProfilingSpan profilingSpan = Profiler.startNestedSpan("LockIntSvcImpl#viewAccessPermitted.inner")) {
            if (ceo == null) {
                return Boolean.FALSE;
            }
            return permissionManager.hasPermission(user, Permission.VIEW, ceo);
        }
    }

    /**
     * Access to a lock requires several things. The lock, its attachment and the user must all be
     * non-null, and the user needs view permission on the attachment's container. The user also
     * needs either permission to create attachments there or EDIT on the attachment itself.
     * Anonymous callers therefore never pass this check.
     */
    private Boolean isLockAccessPermitted(User user, AttachmentLockInfo lock) {
        try (ProfilingSpan profilingSpan = Profiler.startNestedSpan("LockIntSvcImpl#lockAccessPermitted")) {
            if (lock == null) {
                return Boolean.FALSE;
            }
            Attachment att = lock.getAttachment();
            if (att == null || user == null) {
                return Boolean.FALSE;
            }
            ContentEntityObject ceo = att.getContainer();
            if (!isViewPermitted(user, ceo)) {
                return Boolean.FALSE;
            }
            try (ProfilingSpan innerSpan = Profiler.startNestedSpan("LockIntSvcImpl#lockAccessPermitted.testEditPerms")) {
                return permissionManager.hasCreatePermission(user, ceo, Attachment.class) || permissionManager.hasPermission(user, Permission.EDIT, att);
            }
        }
    }

    /**
     * The license counts as valid only for the ALMR_OK reason; every other reason is treated as
     * invalid. The server default locale is passed because only the reason value is compared.
     */
    private Boolean isLicenseValid () {
        LicenseManagerReason reason = licenseManager.getLicenseReason(Locale.getDefault(), false);
        return reason == LicenseManagerReason.ALMR_OK;
    }

    /**
     * Used by the legacy lookup. It passes the caller's containerId and fileName through, so a
     * not-found status can still echo them.
     */
    private AttachmentStatus createFilteredStatusById(
            final ConfluenceUser user,
            final long containerId,
            final String fileName,
            final AttachmentLockInfo lock,
            final NullAcceptingDateFormat dateFormat
    ) {
        try (ProfilingSpan span = Profiler.startNestedSpan("LockIntSvcImpl#createFilteredAttStatus.1")) {
            boolean isLicenseValid = isLicenseValid();
            Boolean isAccessPermitted = isLockAccessPermitted(user, lock);
            return attachmentStatusFactory.createAttachmentStatus(user, containerId, fileName, lock, isLicenseValid, isAccessPermitted, dateFormat);
        }
    }

    /**
     * Formats dates with the given user's own date-time format before delegating.
     */
    private AttachmentStatus createFilteredStatus(
            final ConfluenceUser user, final AttachmentLockInfo lock
    ) {
        try (ProfilingSpan span = Profiler.startNestedSpan("LockIntSvcImpl#createFilteredAttStatus.2")) {
            return createFilteredStatusWithFormat(user, lock,  dateHelper.getDateTimeFormatForUser(user));
        }
    }

    /**
     * Takes the container id and file name from the lock, falling back to 0 and null, so a null
     * lock yields a not-found status. The permission flag passed to the factory is the lock-access
     * result (view plus create or edit), not plain view permission.
     */
    private AttachmentStatus createFilteredStatusWithFormat(
            final ConfluenceUser user, final AttachmentLockInfo lock, NullAcceptingDateFormat dateFormat
    ) {
        try (ProfilingSpan span = Profiler.startNestedSpan("LockIntSvcImpl#createFilteredAttStatus.3")) {
            boolean isLicenseValid = isLicenseValid();
            Boolean isAccessPermitted = isLockAccessPermitted(user, lock);
            long containerId = lock != null ? lock.getContainerId() : 0L;
            String fileName = lock != null ? lock.getFileName() : null;
            return attachmentStatusFactory.createAttachmentStatus(user, containerId, fileName, lock, isLicenseValid, isAccessPermitted, dateFormat);
        }
    }

    /**
     * Looks up by page id and file name in a fixed order: page existence, then view permission,
     * then lock lookup. A missing page or missing attachment gives not-found, while an existing
     * page the user cannot view gives forbidden. A null userName yields a null user.
     */
    @Override
    public ServiceResult getLegacyAttachmentStatus(HttpServletRequest request, String userName, long contentId, String fileName) {
        AbstractPage page = pageManager.getAbstractPage(contentId);
        ConfluenceUser user = (userName != null) ? userAccessor.getUserByName(userName) : null;
        if (page == null) {
            return notFoundResult(null, null, user);
        }
        final boolean isViewPermitted = isViewPermittedById(user, contentId);
        if (!isViewPermitted) {
            return accessDeniedResult(user);
        }
        AttachmentStatus attachStatus = null;
        try {
            // The lookup signals a missing attachment with LockpointAttachmentNotFoundException,
            // which is turned into a not-found result below.
            AttachmentLockInfo lock = lockService.getLock(page, fileName);
            attachStatus = createFilteredStatusById(user, contentId, fileName, lock, dateHelper.getDateTimeFormatForUser(user));
            return createServiceResult(Boolean.TRUE, ServiceResultImpl.STATUS_OK, null, attachStatus, lock, user);
        } catch (LockpointAttachmentNotFoundException exc) {
            return notFoundResult(null, null, user);
        }
    }

    @Override
    public ServiceResult getAttachmentStatus (HttpServletRequest request,
                                             long attachmentId) {
        // The user is null for anonymous requests. It is read before the span, so it is also in
        // scope for the catch.
        ConfluenceUser userMaybeNull = AuthenticatedUserThreadLocal.get();
        try (ProfilingSpan span = Profiler.startNestedSpan("LockIntSvcImpl#getAttachmentStatus")) {
            try {
                AttachmentLockInfo lock = lockService.getLock(attachmentId);
                // View is checked against the attachment itself rather than its container. A lock
                // whose attachment is null falls into access denied.
                if (!isViewPermitted(userMaybeNull, lock.getAttachment())) {
                    return accessDeniedResult(userMaybeNull);
                }
                AttachmentStatus attachStatus = createFilteredStatus(userMaybeNull, lock);
                return createServiceResult(Boolean.TRUE, ServiceResultImpl.STATUS_OK, null, attachStatus, lock, userMaybeNull);
            } catch (LockpointAttachmentNotFoundException exc) {
                return notFoundResult(null, null, userMaybeNull);
            }
        }
    }


    @Override
    public AttachmentStatus getExpressAttachmentStatus (long attachmentId, NullAcceptingDateFormat dateFormat) {
        try (ProfilingSpan span = Profiler.startNestedSpan("LockIntSvcImpl#getExpressAttachmentStatus")) {
            ConfluenceUser userMaybeNull = AuthenticatedUserThreadLocal.get();
            AttachmentLockInfo lock = lockService.getLock(attachmentId);
            if (!isViewPermitted(userMaybeNull, lock.getAttachment())) {
                return null;
            }
            return createFilteredStatusWithFormat(userMaybeNull, lock, dateFormat);
        } catch (LockpointAttachmentNotFoundException exc) {
            return null;
        }
    }

    /**
     * A null user name is rejected as forbidden before any lookup. An unknown page and a page the
     * user cannot view produce the same not-found result and message.
     */
    @Override
    public ServiceResult unlockAttachment(HttpServletRequest request, final String userName, final String mode,
                                         final long contentId, final String fileName) {
        if (userName == null) {
            String message = i18nResolver.getText("com.obrono.plugins.lockpoint.integration.userDoesNotExist");
            return buildEncodedResult(Boolean.FALSE, ServiceResultImpl.STATUS_FORBIDDEN, null, message, null);
        }

        ConfluenceUser user = userAccessor.getUserByName(userName);
        final AbstractPage contentMaybeNull = pageManager.getAbstractPage(contentId);
        if (contentMaybeNull != null && isViewPermittedById(user, contentId)) {
            try {
                AttachmentLockInfo lock = lockService.getLock(contentMaybeNull, fileName);
                // The check-in runs through the SAL transaction template, and the ServiceResult
                // built inside the callback is returned unchanged.
                return transactionTemplate.execute(() -> checkInAttachment(request, user, mode, lock));
            } catch (LockpointAttachmentNotFoundException exc) {
                String message = i18nResolver.getText("com.obrono.plugins.lockpoint.filedoesnotexist", fileName);
                return buildEncodedResult(Boolean.FALSE, ServiceResultImpl.STATUS_NOT_FOUND, user, message, null);
            }
        }
        String message = i18nResolver.getText("com.obrono.plugins.lockpoint.filedoesnotexist", fileName);
        return buildEncodedResult(Boolean.FALSE, ServiceResultImpl.STATUS_NOT_FOUND, user, message, null);
    }

    @Override
    public ServiceResult unlockAttachment(HttpServletRequest request, final String mode, final long attachmentId) {
        ConfluenceUser userMaybeNull = AuthenticatedUserThreadLocal.get();
        try {
            AttachmentLockInfo lock = lockService.getLock(attachmentId);
            return transactionTemplate.execute(() -> checkInAttachment(request, userMaybeNull, mode, lock));
        } catch (LockpointAttachmentNotFoundException exc) {
            return notFoundResult(null, null, userMaybeNull);
        }
    }


    /**
     * Checks run in this order: null lock gives not found, unknown mode gives not acceptable, and
     * invalid license reports OK without unlocking. No access then gives forbidden, followed by
     * the ownership and WebDAV checks. Only after all of these does the unlock happen.
     */
    private ServiceResult checkInAttachment(HttpServletRequest request, ConfluenceUser user, final String mode, final AttachmentLockInfo lock) {
        if (lock == null) {
            String message = i18nResolver.getText("com.obrono.plugins.lockpoint.filedoesnotexist", "<null>");
            return buildEncodedResult(Boolean.FALSE, ServiceResultImpl.STATUS_NOT_FOUND, user, message, null);
        }
        // The mode must be one of the exact lowercase strings parseRealm accepts.
        IntAttachmentRealm realm = parseRealm(mode);
        if (realm == null) {
            String message = i18nResolver.getText("com.obrono.plugins.lockpoint.integration.invalidLockMode");
            return buildEncodedResult(Boolean.FALSE, ServiceResultImpl.STATUS_NOT_ACCEPTABLE, user, message, null);
        }
        ContentEntityObject container = lock.getContainer();
        boolean isLicenseValid = isLicenseValid();
        if (!isLicenseValid){
            return buildEncodedResult(Boolean.TRUE, ServiceResultImpl.STATUS_OK, user, "", lock);
        }
        if (!isLockAccessPermitted(user, lock)){
            String message = i18nResolver.getText("com.obrono.plugins.lockpoint.integration.accessDenied");
            return buildEncodedResult(Boolean.FALSE, ServiceResultImpl.STATUS_FORBIDDEN, user, message, null);
        }
        // Admin status is computed only when the container is an AbstractPage; for any other
        // container it stays false.
        Boolean isAdminOfTargetSpace = false;
        if (container instanceof AbstractPage) {
            isAdminOfTargetSpace = lockpointUtil.isLockpointAdministrator(user, ((AbstractPage) container).getSpace());
        }
        boolean isNotUserHasLock = !lockHelper.isLockedByGivenUser(lock, user);
        // Proceeds when the user holds the lock, or when someone holds it and the user is a
        // Lockpoint administrator of the space. For example, a file locked by another user with an
        // admin caller passes. An unlocked file gives "not checked out" even for admins.
        if (isNotUserHasLock && !(lockHelper.isLockedByAnyone(lock) && isAdminOfTargetSpace)) {
            if (lockHelper.isLockedByAnyone(lock)) {
                String message = i18nResolver.getText("com.obrono.plugins.lockpoint.filecheckedouttootheruser", lock.getFileName(), lockHelper.getLockOwnerDisplayName(lock));
                return buildEncodedResult(Boolean.FALSE, ServiceResultImpl.STATUS_NOT_ACCEPTABLE, user, message, lock);
            } else {
                String message = i18nResolver.getText("com.obrono.plugins.lockpoint.filenotcheckedout", lock.getFileName());
                return buildEncodedResult(Boolean.FALSE, ServiceResultImpl.STATUS_NOT_ACCEPTABLE, user, message, lock);
            }
        }
        //Don't allow checkin of locks created with WEBDAV from anything other than WEBDAV
        if (lockHelper.isLockedWithWebDav(lock) && realm != IntAttachmentRealm.WEBDAV) {
            // Builds a check-in/out link for the message. The result uses buildResult, not the
            // encoding variant, because the message embeds that link and already encodes the file
            // name itself.
            String url = LockpointUtil.generateCheckInOutURL(Boolean.TRUE, request, lock, container, xsrfTokenGenerator, Boolean.TRUE);
            String message = i18nResolver.getText("com.obrono.plugins.lockpoint.filecheckedoutwebdav",
                    HtmlUtil.htmlEncode(lock.getFileName()), lockHelper.getLockDate(lock), url);
            return buildResult(Boolean.FALSE, ServiceResultImpl.STATUS_NOT_ACCEPTABLE, user, message, lock);
        }
        // Reached only after every check has passed; the unlock is attributed to the calling user.
        lockManager.unlock(lock, user);
        return buildEncodedResult(Boolean.TRUE, ServiceResultImpl.STATUS_OK, user, "", lock);
    }


    @Override
    public ServiceResult lockAttachment(HttpServletRequest request, final String userName, final String mode,
                                       final long contentId, final String fileName) {
        if (userName == null) {
            String message = i18nResolver.getText("com.obrono.plugins.lockpoint.integration.userDoesNotExist");
            return buildEncodedResult(Boolean.FALSE, ServiceResultImpl.STATUS_FORBIDDEN, null, message, null);
        }
        ConfluenceUser user = userAccessor.getUserByName(userName);

        final AbstractPage contentMaybeNull = pageManager.getAbstractPage(contentId);
        if (contentMaybeNull != null && isViewPermittedById(user, contentId)) {
            try {
                AttachmentLockInfo lock = lockService.getLock(contentMaybeNull, fileName);
                return transactionTemplate.execute(() -> lockAttachmentForUser(user, mode, lock));
            } catch (LockpointAttachmentNotFoundException exc) {
                String message = i18nResolver.getText("com.obrono.plugins.lockpoint.filedoesnotexist", fileName);
                return buildEncodedResult(Boolean.FALSE, ServiceResultImpl.STATUS_NOT_FOUND, user, message, null);
            }
        }
        String message = i18nResolver.getText("com.obrono.plugins.lockpoint.filedoesnotexist", fileName);
        return buildEncodedResult(Boolean.FALSE, ServiceResultImpl.STATUS_NOT_FOUND, user, message, null);

    }

    @Override
    public ServiceResult lockAttachment(HttpServletRequest request, final String mode, final long attachmentId) {
        ConfluenceUser userMaybeNull = AuthenticatedUserThreadLocal.get();
        try {
            AttachmentLockInfo lock = lockService.getLock(attachmentId);
            return transactionTemplate.execute(() -> lockAttachmentForUser(userMaybeNull, mode, lock));
        } catch (LockpointAttachmentNotFoundException exc) {
            return notFoundResult(null, null, userMaybeNull);
        }
    }


    /**
     * Checks mode, license and access in the same order as check-in, then rejects a file the
     * caller already holds and a file held by anyone else. A null lock reaches
     * isLockAccessPermitted and is refused as forbidden while the license is valid.
     */
    private ServiceResult lockAttachmentForUser(ConfluenceUser user, final String mode, final AttachmentLockInfo lock) {
        IntAttachmentRealm realm = parseRealm(mode);
        if (realm == null) {
            String message = i18nResolver.getText("com.obrono.plugins.lockpoint.integration.invalidLockMode");
            return buildEncodedResult(Boolean.FALSE, ServiceResultImpl.STATUS_NOT_ACCEPTABLE, user, message, null);
        }
        boolean isLicenseValid = isLicenseValid();
        if (!isLicenseValid){
            return buildEncodedResult(Boolean.TRUE, ServiceResultImpl.STATUS_OK, user, "", lock);
        }
        if (!isLockAccessPermitted(user, lock)){
            String message = i18nResolver.getText("com.obrono.plugins.lockpoint.integration.accessDenied");
            return buildEncodedResult(Boolean.FALSE, ServiceResultImpl.STATUS_FORBIDDEN, user, message, null);
        }
        if (lockHelper.isLockedByGivenUser(lock, user)) {
            String message = i18nResolver.getText("com.obrono.plugins.lockpoint.filealreadylocked", lock.getFileName());
            return buildEncodedResult(Boolean.FALSE, ServiceResultImpl.STATUS_NOT_ACCEPTABLE, user, message, lock);
        } else if (lockHelper.isLockedByAnyone(lock)) {
            String message = i18nResolver.getText("com.obrono.plugins.lockpoint.filecheckedouttootheruser", lock.getFileName(), lockHelper.getLockOwnerDisplayName(lock));
            return buildEncodedResult(Boolean.FALSE, ServiceResultImpl.STATUS_NOT_ACCEPTABLE, user, message, lock);
        }
        // The WebDAV flag records the realm the lock was taken in. Check-in later refuses to
        // release such a lock from any realm other than WEBDAV.
        lockManager.lock(lock, user, (realm==IntAttachmentRealm.WEBDAV));
        return buildEncodedResult(Boolean.TRUE, ServiceResultImpl.STATUS_OK, user, "", lock);
    }


    @Override
    public ServiceResult enableAttachmentNotification(HttpServletRequest request, final String userName,
                                                      final long attachmentId, final boolean enable) {
        ConfluenceUser user = (userName != null) ? userAccessor.getUserByName(userName) : null;
        return createServiceResult(Boolean.FALSE, ServiceResultImpl.STATUS_NOT_ACCEPTABLE, "Not implemented", null, null, user);
    }

    /**
     * Passes the message through unchanged, for messages that already contain markup. The status
     * is derived from the lock, so a null lock yields a not-found status with container id 0.
     */
    private ServiceResult buildResult (
            Boolean success, int statusCode, ConfluenceUser user, String message, AttachmentLockInfo lock
    ) {
        AttachmentStatus attachStatus = createFilteredStatus(user, lock);
        return createServiceResult(success, statusCode, message, attachStatus, lock, user);
    }

    /**
     * HTML-encodes the message before building the result, so "a<b" becomes "a&lt;b". This makes
     * i18n text with file names suitable for direct insertion into HTML.
     */
    private ServiceResult buildEncodedResult (
            Boolean success, int statusCode, ConfluenceUser user, String msg, AttachmentLockInfo lock
    ) {
        msg = HtmlUtil.htmlEncode(msg);
        AttachmentStatus attachStatus = createFilteredStatus(user, lock);
        return createServiceResult(success, statusCode, msg, attachStatus, lock, user);
    }
    
    /**
     * Matching is exact and case-sensitive: "webdav" and "confluence" are the only accepted
     * values, so "WebDAV" returns null. The argument must not be null.
     */
    private static IntAttachmentRealm parseRealm (final String realmString) {
        if (realmString.equals("webdav"))
            return IntAttachmentRealm.WEBDAV;
        else if (realmString.equals("confluence"))
            return IntAttachmentRealm.CONFLUENCE;
        return null;
    }

    /**
     * Fixed version string of this integration interface, independent of the plugin version
     * reported below.
     */
    @Override
    public String getIntegrationVersion() { return "1.1"; }

    @Override
    public String getLockpointVersion() { return VersionInfo.getVersion(); }

    /**
     * A forbidden result carries no status and no column HTML.
     */
    private ServiceResult accessDeniedResult (ConfluenceUser user) {
        return createServiceResult(Boolean.FALSE, ServiceResultImpl.STATUS_FORBIDDEN, i18nResolver.getText("com.obrono.plugins.lockpoint.integration.accessDenied"),
                null, null, user);
    }

    /**
     * Every caller in this class passes null for both the status and the lock, so the result has
     * no column HTML.
     */
    private ServiceResult notFoundResult (AttachmentStatus attachmentStatus, AttachmentLockInfo lock, ConfluenceUser user) {
        String message = i18nResolver.getText("com.obrono.plugins.lockpoint.integration.fileNotFound");
        return createServiceResult(Boolean.FALSE, ServiceResultImpl.STATUS_NOT_FOUND, message, attachmentStatus, lock, user);
    }


    /**
     * Column HTML is rendered only when a lock is present. It is generated again from the lock
     * here, separately from the column contents held in the status.
     */
    private ServiceResult createServiceResult(final Boolean success,
                                              final int statusCode,
                                              final String message,
                                              final AttachmentStatus attachmentStatus,
                                              final AttachmentLockInfo lockInfo,
                                              final ConfluenceUser user
    ) {
        String fileListOptionsHtml = (lockInfo != null) ? attachmentHtmlLockStatusGenerator.getAttachmentColumnHtmlFromAugmentedLock(lockInfo, user) : null;
        return new ServiceResultImpl(success, statusCode, message, attachmentStatus, fileListOptionsHtml);
    }


}
