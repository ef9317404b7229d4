/*
 * Serves attachment lock status, lock and unlock requests for integration callers, and wraps each
 * outcome in a ServiceResult. Each public entry point first resolves the user, either by name
 * through UserAccessor or from the request thread via AuthenticatedUserThreadLocal. It then finds
 * the lock through LockService, either by container id and file name or by attachment id, and
 * checks view permission. Lock and unlock changes run inside a SAL transaction through performLock
 * and performUnlock. Those methods check the resource type, the license, edit-style access and
 * lock ownership, in that order, before calling LockManager. Every response passes through
 * buildServiceResult, which adds rendered lock-column HTML whenever a lock is present.
 */
package com.normevio.lockpoint.integration;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.HtmlUtil;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.xwork.XsrfTokenGenerator;
import com.normevio.lockpoint.ProfilingSpan;
import com.normevio.lockpoint.Profiler;
import com.normevio.lockpoint.activeobjects.exceptions.LockpointAttachmentNotFoundException;
import com.normevio.lockpoint.activeobjects.services.LockService;
import com.normevio.lockpoint.attdao.IntAttachmentRealm;
import com.normevio.lockpoint.licensing.LicenseManagerReason;
import com.normevio.lockpoint.licensing.SimpleLicenseManager;
import com.normevio.lockpoint.locks.AttachmentHtmlLockStatusGenerator;
import com.normevio.lockpoint.locks.LockHelper;
import com.normevio.lockpoint.locks.LockManager;
import com.normevio.lockpoint.BuildInfo;
import com.normevio.lockpoint.AttachmentLock;
import com.normevio.lockpoint.services.LockpointConfluencePermissionService;
import com.normevio.lockpoint.services.LockpointContentService;
import com.normevio.lockpoint.util.DateHelper;
import com.normevio.lockpoint.util.LockpointUtil;
import com.normevio.lockpoint.util.NullAcceptingDateFormat;

import java.io.Serializable;
import java.util.Locale;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Component;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

/**
 * All fields are final and set only in the constructor, so calls share no per-request state.
 */
@Component
public class LockpointIntegrationServiceImpl implements LockpointIntegrationService {
    private final LockpointContentService contentService;
    private final UserAccessor userAccessor;
    private final LockpointConfluencePermissionService permissionService;
    private final LockpointUtil lockpointUtil;
    private final XsrfTokenGenerator xsrfTokenGenerator;
    private final TransactionTemplate transactionTemplate;
    private final I18nResolver i18nResolver;
    private final DateHelper dateHelper;
    /**
     * Asked again on every status build and every lock or unlock attempt through isLicenseValid;
     * no result is cached.
     */
    private final SimpleLicenseManager licenseManager;
    private final LockService lockService;
    private final LockManager lockManager;
    private final LockHelper lockHelper;
    /**
     * Produces the lock-column HTML that buildServiceResult puts in each result that has a lock.
     */
    private final AttachmentHtmlLockStatusGenerator attachmentColumnGenerator;
    /**
     * Builds the AttachmentStatus part of a result from the user, lock, license flag, access flag
     * and date format.
     */
    private final AttachmentStatusFactory attachmentStatusFactory;


    @Inject
    public LockpointIntegrationServiceImpl(@ComponentImport UserAccessor userAccessor,
                                           LockpointConfluencePermissionService permissionService, LockpointUtil lockpointUtil,
                                           @ComponentImport XsrfTokenGenerator xsrfTokenGenerator,
                                           @ComponentImport TransactionTemplate transactionTemplate,
                                           @ComponentImport I18nResolver i18nResolver,
                                           DateHelper dateHelper, SimpleLicenseManager licenseManager,
                                           LockService lockService,
                                           LockManager lockManager, LockHelper lockHelper,
                                           AttachmentHtmlLockStatusGenerator attachmentColumnGenerator,
                                           AttachmentStatusFactory attachmentStatusFactory, LockpointContentService contentService) {
        this.userAccessor = userAccessor;
        this.permissionService = permissionService;
        this.lockpointUtil = lockpointUtil;
        this.xsrfTokenGenerator = xsrfTokenGenerator;
        this.transactionTemplate = transactionTemplate;
        this.i18nResolver = i18nResolver;
        this.dateHelper = dateHelper;
        this.licenseManager = licenseManager;
        this.lockService = lockService;
        this.lockManager = lockManager;
        this.lockHelper = lockHelper;
        this.attachmentColumnGenerator = attachmentColumnGenerator;
        this.attachmentStatusFactory = attachmentStatusFactory;
        this.contentService = contentService;
    }

    /**
     * Resolves the container by id, then applies the same view check as hasViewPermission; if the
     * lookup gives null, the answer is FALSE.
     */
    private Boolean isPageViewPermitted(ConfluenceUser user, long containerId) {
        try (ProfilingSpan ignored = Profiler.start("LockIntSvcImpl#viewAccessPermitted.outer")) {
            ContentEntityObject ceo = contentService.getCEOById(containerId);
            return hasViewPermission(user, ceo);
        }
    }

    /**
     * A null content object counts as not viewable, so callers can pass a lookup result straight
     * in without checking it first.
     */
    private Boolean hasViewPermission(ConfluenceUser user, ContentEntityObject ceo) {
        try (ProfilingSpan ignored = Profiler.start("LockIntSvcImpl#viewAccessPermitted.inner")) {
            if (ceo == null) {
                return FALSE;
            } else {
                return permissionService.hasPermission(user, Permission.VIEW, ceo);
            }
        }
    }

    /**
     * Grants lock access only when the lock, its attachment and the user are all non-null and the
     * user can view the attachment's container. On top of that, the user needs either the right to
     * create attachments on that container or edit permission on the attachment itself. For
     * example, a user with view and create-attachment rights on the page passes even without edit
     * rights on that specific file.
     */
    private Boolean isLockAccessPermitted(ConfluenceUser user, AttachmentLock lock) {
        try (ProfilingSpan ignored = Profiler.start("LockIntSvcImpl#lockAccessPermitted")) {
            if (lock == null) {
                return FALSE;
            } else {
                Attachment attachment = lock.getAttachment();
                if (attachment == null || user == null) {
                    return FALSE;
                } else {
                    ContentEntityObject ceo = attachment.getContainer();
                    if (!hasViewPermission(user, ceo)) {
                        return FALSE;
                    } else {
                        try (ProfilingSpan ignored2 = Profiler.start("LockIntSvcImpl#lockAccessPermitted.testEditPerms")) {
                            return permissionService.hasCreatePermission(user, ceo, Attachment.class)
                                    || permissionService.hasPermission(user, Permission.EDIT, attachment);
                        }
                    }
                }
            }
        }
    }

    /**
     * Only ALMR_OK counts as valid; any other reason returned for the JVM default locale makes the
     * plugin behave as unlicensed.
     */
    private Boolean isLicenseValid() {
        LicenseManagerReason ok;
        ok = licenseManager.getLicenseReason(Locale.getDefault(), false);
        return ok == LicenseManagerReason.ALMR_OK;
    }


    /**
     * Uses the caller's pageId and fileName instead of the values read from the lock; the legacy
     * name-based status path relies on this.
     */
    private AttachmentStatus createFilteredAttachmentStatus(ConfluenceUser user, long pageId, String fileName, AttachmentLock lock, NullAcceptingDateFormat dateFormat) {
        try (ProfilingSpan ignored = Profiler.start("LockIntSvcImpl#createFilteredAttStatus.1")) {
            return attachmentStatusFactory.createAttachmentStatus(user, pageId, fileName, lock, isLicenseValid(), isLockAccessPermitted(user, lock), dateFormat);
        }
    }


    /**
     * Looks up the user's preferred date-time format, then builds the status from the lock's own
     * container id and file name.
     */
    private AttachmentStatus buildAttachmentStatusForUser(ConfluenceUser user, AttachmentLock lock) {
        try (ProfilingSpan ignored = Profiler.start("LockIntSvcImpl#createFilteredAttStatus.2")) {
            NullAcceptingDateFormat dateFormat = dateHelper.getDateTimeFormatForUser(user);
            return createAttachmentStatusForLock(user, lock, dateFormat);
        }
    }

    /**
     * Dereferences lock directly, so callers must pass a non-null lock; buildResult and
     * buildEncodedResult check for null before calling here.
     */
    private AttachmentStatus createAttachmentStatusForLock(ConfluenceUser user, AttachmentLock lock, NullAcceptingDateFormat dateFormat) {
        try (ProfilingSpan ignored = Profiler.start("LockIntSvcImpl#createFilteredAttStatus.3")) {
            return attachmentStatusFactory.createAttachmentStatus(user, lock.getContainerId(), lock.getFileName(), lock, isLicenseValid(), isLockAccessPermitted(user, lock), dateFormat);
        }
    }


    /**
     * A null userName gives a null user and does no lookup. The checks then run in order: page
     * exists, page is viewable, lock lookup. A missing page and a missing attachment both give the
     * same not-found result.
     */
    @Override
    public ServiceResult getLegacyAttachmentStatus(HttpServletRequest request, String userName, long containerId, String fileName) {
        ServiceResult serviceResult;
        AbstractPage abstractPage = this.contentService.getAbstractPageById(containerId);
        ConfluenceUser user = userName != null ? userAccessor.getUserByName(userName) : null;
        if (abstractPage == null) {
            serviceResult = fileNotFoundResult(null, null, user);
        } else {
            if (!isPageViewPermitted(user, containerId)) {
                serviceResult = accessDeniedResult(user);
            } else {
                try {
                    AttachmentLock lock = lockService.getLock(abstractPage, fileName);
                    NullAcceptingDateFormat dateFormat = dateHelper.getDateTimeFormatForUser(user);
                    AttachmentStatus attachmentStatus = createFilteredAttachmentStatus(user, containerId, fileName, lock, dateFormat);
                    // The lock is passed on as well, so the response includes the rendered
                    // lock-column HTML next to the status.
                    serviceResult = buildServiceResult(TRUE, ServiceResultImpl.STATUS_OK, null, attachmentStatus, lock, user);
                } catch (LockpointAttachmentNotFoundException exp) {
                    serviceResult = fileNotFoundResult(null, null, user);
                }
            }
        }
        return serviceResult;
    }

    @Override
    public ServiceResult getAttachmentStatus(HttpServletRequest request, long attachmentId) {
        ServiceResult serviceResult;
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        try (ProfilingSpan ignored = Profiler.start("LockIntSvcImpl#getAttachmentStatus")) {
            try {
                AttachmentLock lock = lockService.getLock(attachmentId);
                if (!hasViewPermission(user, lock.getAttachment())) {
                    serviceResult = accessDeniedResult(user);
                } else {
                    AttachmentStatus attachmentStatus = buildAttachmentStatusForUser(user, lock);
                    serviceResult = buildServiceResult(TRUE,
                            ServiceResultImpl.STATUS_OK,
                            null,
                            attachmentStatus, lock, user);
                }
            } catch (LockpointAttachmentNotFoundException exp) {
                serviceResult = fileNotFoundResult(null, null, user);
            }
        }
        return serviceResult;
    }

    @Override
    public AttachmentStatus getExpressAttachmentStatus(long attachmentId, NullAcceptingDateFormat dateFormat) {
        try (ProfilingSpan ignored = Profiler.start("LockIntSvcImpl#getExpressAttachmentStatus")) {
            try {
                ConfluenceUser user = AuthenticatedUserThreadLocal.get();
                AttachmentLock lock = lockService.getLock(attachmentId);
                if (!hasViewPermission(user, lock.getAttachment())) {
                    return null;
                } else {
                    return createAttachmentStatusForLock(user, lock, dateFormat);
                }
            } catch (LockpointAttachmentNotFoundException exp) {
                return null;
            }
        }
    }


    /**
     * A null userName is refused with 403 before any lookup. A missing page and a page the user
     * cannot view both give the same 404 file-not-found message. A caller without view rights
     * therefore cannot tell the two cases apart.
     */
    @Override
    public ServiceResult unlockAttachment(HttpServletRequest request, String userName, String resourceType,
                                          long containerId, String fileName) {
        ConfluenceUser user;
        // Parameters validation
        if (userName == null) {
            String msg = i18nResolver.getText("com.obrono.plugins.lockpoint.integration.userDoesNotExist");
            return buildEncodedResult(FALSE, ServiceResultImpl.STATUS_FORBIDDEN, null, msg, null);
        } else {
            user = userAccessor.getUserByName(userName);
            AbstractPage abstractPage = this.contentService.getAbstractPageById(containerId);
            if (abstractPage == null || !isPageViewPermitted(user, containerId)) {
                String msg = i18nResolver.getText("com.obrono.plugins.lockpoint.filedoesnotexist", fileName);
                return buildEncodedResult(FALSE, ServiceResultImpl.STATUS_NOT_FOUND, user, msg, null);
            } else {
                try {
                    AttachmentLock lock = lockService.getLock(abstractPage, fileName);
                    // Ok, we have the pre-requisites: unlock the file
                    ServiceResult serviceResult = transactionTemplate.execute(() -> {
                        return performUnlock(request, user, resourceType, lock);
                    });
                    return (ServiceResult) serviceResult;
                } catch (LockpointAttachmentNotFoundException exp) {
                    String msg = i18nResolver.getText("com.obrono.plugins.lockpoint.filedoesnotexist", fileName);
                    return buildEncodedResult(FALSE, ServiceResultImpl.STATUS_NOT_FOUND, user, msg, null);
                }
            }
        }
    }

    /**
     * Uses the request's authenticated user and skips the page-level view check done by the
     * name-based variant. Access is decided later in performUnlock through isLockAccessPermitted.
     */
    @Override
    public ServiceResult unlockAttachment(HttpServletRequest request, String resourceType, long attachmentId) {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        try {
            AttachmentLock lock = lockService.getLock(attachmentId);
            // Ok, we have the pre-requisites: unlock the file
            ServiceResult serviceResult = transactionTemplate.execute(() -> {
                return performUnlock(request, user, resourceType, lock);
            });
            return (ServiceResult) serviceResult;
        } catch (LockpointAttachmentNotFoundException exp) {
            return fileNotFoundResult(null, null, user);
        }
    }

    /**
     * Checks run in a fixed order: null lock, then resource type, license, lock access, ownership
     * or admin override, and finally the WebDAV realm. Only a request that passes all of them
     * calls LockManager.unlock.
     */
    private ServiceResult performUnlock(HttpServletRequest request, ConfluenceUser user, String resourceType, AttachmentLock lock) {
        if (lock == null) {
            String msg = i18nResolver.getText("com.obrono.plugins.lockpoint.filedoesnotexist", "<null>");
            return buildEncodedResult(FALSE,
                    ServiceResultImpl.STATUS_NOT_FOUND,
                    user,
                    msg, null);
        } else {
            // Validated before the license check, so an unknown type such as "ftp" gets 406 even
            // when the license is invalid.
            IntAttachmentRealm realm = toAttachmentRealm(resourceType);
            if (realm == null) {
                String msg = i18nResolver.getText("com.obrono.plugins.lockpoint.integration.invalidLockMode");
                return buildEncodedResult(FALSE,
                        ServiceResultImpl.STATUS_NOT_ACCEPTABLE,
                        user, msg, null);
            } else {
                ContentEntityObject container = lock.getContainer();
                // Without a valid license the request reports success with 200 and an empty
                // message. No unlock is performed, and the lock's current state is rendered.
                if (!isLicenseValid()) {
                    return buildEncodedResult(
                            TRUE,
                            ServiceResultImpl.STATUS_OK,
                            user, "", lock);
                } else if (!isLockAccessPermitted(user, lock)) {
                    String msg = i18nResolver.getText("com.obrono.plugins.lockpoint.integration.accessDenied");
                    return buildEncodedResult(FALSE,
                            ServiceResultImpl.STATUS_FORBIDDEN,
                            user, msg, null);
                } else {
                    // Admin rights are only looked up for containers that are AbstractPage
                    // instances. For any other container isAdmin stays FALSE, so only the lock
                    // owner can unlock.
                    Boolean isAdmin = FALSE;
                    if (container instanceof AbstractPage) {
                        Space space = ((AbstractPage) container).getSpace();
                        isAdmin = lockpointUtil.isLockpointAdministrator(user, space);
                    }
                    // To perform an unlock the lock must be either by the current user
                    // or locked by anyone and the admin forcing the unlock
                    if (lockHelper.isLockedByGivenUser(lock, user) || (lockHelper.isLockedByAnyone(lock) && isAdmin)) {
                        // If it is locked via WebDAV and this is not itself a WebDAV CheckIn request, the
                        // Unlock fails
                        if (lockHelper.isLockedWithWebDav(lock) && realm != IntAttachmentRealm.WEBDAV) {
                            // Builds a check-in link for this lock and container, with an XSRF
                            // token from xsrfTokenGenerator, to include in the message.
                            String checkInUrl = LockpointUtil.generateCheckInOutURL(TRUE, request, lock, container, xsrfTokenGenerator, TRUE);
                            String msg = i18nResolver.getText("com.obrono.plugins.lockpoint.filecheckedoutwebdav", new Serializable[]{
                                    HtmlUtil.htmlEncode(lock.getFileName()),
                                    lockHelper.getLockDate(lock),
                                    checkInUrl});
                            // Uses buildResult rather than buildEncodedResult so the check-in link
                            // markup in the message stays usable. The file name was HTML-encoded
                            // on its own when the message was built.
                            return buildResult(FALSE, ServiceResultImpl.STATUS_NOT_ACCEPTABLE, user, msg, lock);
                        } else {
                            // At this point we can perform it
                            lockManager.unlock(lock, user);
                            return buildEncodedResult(
                                    TRUE,
                                    ServiceResultImpl.STATUS_OK,
                                    user, "", lock);
                        }
                    } else {
                        // Unlock can only be performed if locked with a given user
                        String msg;
                        // Gets here when the user neither owns the lock nor is an admin unlocking
                        // someone else's lock. If another user holds it, the message names that
                        // owner; otherwise the file is simply not locked.
                        if (lockHelper.isLockedByAnyone(lock)) {
                            // Can't unlock it because owned by another
                            msg = i18nResolver.getText("com.obrono.plugins.lockpoint.filecheckedouttootheruser", new Serializable[]{
                                    lock.getFileName(),
                                    lockHelper.getLockOwnerDisplayName(lock)});
                        } else {
                            // Can't unlock it because not locked
                            msg = i18nResolver.getText("com.obrono.plugins.lockpoint.filenotcheckedout", new Serializable[]{lock.getFileName()});
                        }
                        // Both refusal cases return 406 and still render the current lock, so the
                        // caller can show who holds it.
                        return buildEncodedResult(FALSE, ServiceResultImpl.STATUS_NOT_ACCEPTABLE, user, msg, lock);
                    }
                }
            }
        }
    }

    /**
     * Same user, page and view-permission preconditions as the name-based unlockAttachment, with
     * the same 403 and 404 responses.
     */
    @Override
    public ServiceResult lockAttachment(HttpServletRequest request, String userName, String resourceType,
                                        long containerId, String fileName) {
        ConfluenceUser user;
        // Parameters validation
        if (userName == null) {
            String msg = i18nResolver.getText("com.obrono.plugins.lockpoint.integration.userDoesNotExist");
            return buildEncodedResult(FALSE, ServiceResultImpl.STATUS_FORBIDDEN, null, msg, null);
        } else {
            user = userAccessor.getUserByName(userName);
            AbstractPage abstractPage = this.contentService.getAbstractPageById(containerId);
            if (abstractPage == null || !isPageViewPermitted(user, containerId)) {
                String msg = i18nResolver.getText("com.obrono.plugins.lockpoint.filedoesnotexist", fileName);
                return buildEncodedResult(FALSE, ServiceResultImpl.STATUS_NOT_FOUND, user, msg, null);
            } else {
                try {
                    AttachmentLock lock = lockService.getLock(abstractPage, fileName);
                    // Ok, we have the pre-requisites: lock the file
                    ServiceResult serviceResult = transactionTemplate.execute(() -> {
                        return performLock(user, resourceType, lock);
                    });
                    return (ServiceResult) serviceResult;
                } catch (LockpointAttachmentNotFoundException exp) {
                    String msg = i18nResolver.getText("com.obrono.plugins.lockpoint.filedoesnotexist", fileName);
                    return buildEncodedResult(FALSE, ServiceResultImpl.STATUS_NOT_FOUND, user, msg, null);
                }
            }
        }
    }

    /**
     * Takes the user from the request thread; missing attachments produce the generic
     * file-not-found result rather than a message with the file name.
     */
    @Override
    public ServiceResult lockAttachment(HttpServletRequest request, String resourceType, long attachmentId) {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        try {
            AttachmentLock lock = lockService.getLock(attachmentId);
            // Ok, we have the pre-requisites: lock the file
            ServiceResult serviceResult = transactionTemplate.execute(() -> {
                return performLock(user, resourceType, lock);
            });
            return (ServiceResult) serviceResult;
        } catch (LockpointAttachmentNotFoundException exp) {
            return fileNotFoundResult(null, null, user);
        }
    }

    /**
     * Checks run in this order: resource type, license, lock access, whether the user already
     * holds the lock, whether the file is free. A file that is already locked by the same user is
     * refused with 406 rather than treated as success. For example, if user B asks to lock a file
     * held by user A, B gets 406 with A's display name in the message.
     */
    private ServiceResult performLock(ConfluenceUser user, String resourceType, AttachmentLock lock) {
        IntAttachmentRealm realm = toAttachmentRealm(resourceType);
        if (realm == null) {
            String msg = i18nResolver.getText("com.obrono.plugins.lockpoint.integration.invalidLockMode");
            return buildEncodedResult(FALSE,
                    ServiceResultImpl.STATUS_NOT_ACCEPTABLE,
                    user,
                    msg,
                    null);
        } else {
            if (!isLicenseValid()) {
                return buildEncodedResult(TRUE,
                        ServiceResultImpl.STATUS_OK,
                        user, "", lock);
            } else if (!isLockAccessPermitted(user, lock)) {
                String msg = i18nResolver.getText("com.obrono.plugins.lockpoint.integration.accessDenied");
                return buildEncodedResult(FALSE,
                        ServiceResultImpl.STATUS_FORBIDDEN,
                        user, msg, null);
            } else if (lockHelper.isLockedByGivenUser(lock, user)) {
                String msg = i18nResolver.getText("com.obrono.plugins.lockpoint.filealreadylocked", new Serializable[]{
                        lock.getFileName()
                });
                return buildEncodedResult(FALSE,
                        ServiceResultImpl.STATUS_NOT_ACCEPTABLE,
                        user,
                        msg, lock);
            } else if (!lockHelper.isLockedByAnyone(lock)) {
                // The boolean tells LockManager whether this lock was taken through WebDAV.
                // performUnlock later refuses to release WebDAV locks from the confluence realm.
                lockManager.lock(lock, user, realm == IntAttachmentRealm.WEBDAV);
                return buildEncodedResult(TRUE,
                        ServiceResultImpl.STATUS_OK,
                        user, "", lock);
            } else {
                String msg = i18nResolver.getText("com.obrono.plugins.lockpoint.filecheckedouttootheruser", new Serializable[]{
                        lock.getFileName(),
                        lockHelper.getLockOwnerDisplayName(lock)});
                return buildEncodedResult(FALSE,
                        ServiceResultImpl.STATUS_NOT_ACCEPTABLE,
                        user,
                        msg, lock);
            }
        }
    }

    @Override
    public ServiceResult enableAttachmentNotification(HttpServletRequest request, String userName,
                                                      long containerId, boolean enabled) {
        ConfluenceUser user = userName != null ? userAccessor.getUserByName(userName) : null;
        return buildServiceResult(FALSE,
                ServiceResultImpl.STATUS_NOT_ACCEPTABLE,
                "Not implemented",
                null, null, user);
    }

    /**
     * Passes text through without encoding, so callers must encode any parts of it that came from
     * user data themselves.
     */
    private ServiceResult buildResult(Boolean success, int status, ConfluenceUser user, String text,
                                      AttachmentLock lock) {
        AttachmentStatus pageStatus = lock != null ? buildAttachmentStatusForUser(user, lock) : null;
        return buildServiceResult(success, status, text, pageStatus, lock, user);
    }

    /**
     * HTML-encodes the whole message so markup in file names or translated text is shown as text.
     * An empty message stays empty. The attachment status is only built when a lock is given.
     */
    private ServiceResult buildEncodedResult(Boolean success, int status, ConfluenceUser user, String text,
                                             AttachmentLock lock) {
        String encoded = HtmlUtil.htmlEncode(text);
        AttachmentStatus pageStatus = lock != null ? buildAttachmentStatusForUser(user, lock) : null;
        return buildServiceResult(success, status, encoded, pageStatus, lock, user);
    }

    /**
     * Case-sensitive exact match: "webdav" maps to WEBDAV and "confluence" maps to CONFLUENCE.
     * Anything else, such as "WebDAV", gives null, which callers turn into a 406 invalid-lock-mode
     * response.
     */
    private static IntAttachmentRealm toAttachmentRealm(String resType) {
        if (resType.equals("webdav")) {
            return IntAttachmentRealm.WEBDAV;
        } else {
            return resType.equals("confluence") ? IntAttachmentRealm.CONFLUENCE : null;
        }
    }

    /**
     * A fixed string that does not change with the plugin build version returned by
     * getLockpointVersion.
     */
    @Override
    public String getIntegrationVersion() {
        return "1.1";
    }

    /**
     * Reads the build version from BuildInfo at call time.
     */
    @Override
    public String getLockpointVersion() {
        return BuildInfo.getVersion();
    }


    /**
     * The message is not HTML-encoded, and the result carries neither a status nor lock HTML.
     */
    private ServiceResult accessDeniedResult(ConfluenceUser user) {
        String msg = i18nResolver.getText("com.obrono.plugins.lockpoint.integration.accessDenied");
        return buildServiceResult(FALSE, ServiceResultImpl.STATUS_FORBIDDEN, msg, null, null, user);
    }

    /**
     * Every caller in this class passes null status and lock, so not-found results carry no lock
     * HTML.
     */
    private ServiceResult fileNotFoundResult(AttachmentStatus status, AttachmentLock lock, ConfluenceUser user) {
        String msg = i18nResolver.getText("com.obrono.plugins.lockpoint.integration.fileNotFound");
        return buildServiceResult(FALSE, ServiceResultImpl.STATUS_NOT_FOUND, msg, status, lock, user);
    }


    /**
     * Lock-column HTML is rendered only when a lock is supplied; otherwise renderedLockStatusHtml
     * is null.
     */
    private ServiceResult buildServiceResult(Boolean success, int status, String msg, AttachmentStatus pageStatus, AttachmentLock lock, ConfluenceUser user) {
        String renderedLockStatus = lock != null ? attachmentColumnGenerator.getAttachmentColumnHtmlFromAugmentedLock(lock, user) : null;
        return new ServiceResultImpl(success, status, msg, pageStatus, renderedLockStatus);
    }
}
