/*
 * Adds per-file locking to the page attachments view: uploads are checked against locks, and
 * single files or all of a page's attachments can be locked, unlocked, or watched for lock
 * notifications. The lock, unlock, bulk and notification handlers each call lookupComponents
 * first. They then return "success" without doing anything when locking is disabled for the page's
 * space. Request parameters arrive through the setters (setPage, setFileName, setA, setForced,
 * setOnSuccess) before the handler runs. Notification handlers queue their messages in the
 * deferred message manager, and doDefault moves them into the action's errors and notes on a later
 * view.
 */
package com.normevio.lockpoint.actions;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.actions.PageAware;
import com.atlassian.confluence.pages.actions.TinyUrlAware;
import com.atlassian.confluence.pages.actions.ViewPageAttachmentsAction;
import com.atlassian.confluence.security.CaptchaAware;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.xwork.RequireSecurityToken;
import com.atlassian.xwork.XsrfTokenGenerator;
import com.normevio.lockpoint.AttachmentLockInfo;
import com.normevio.lockpoint.UploadPermission;
import com.normevio.lockpoint.activeobjects.exceptions.LockpointAttachmentNotFoundException;
import com.normevio.lockpoint.activeobjects.services.LockService;
import com.normevio.lockpoint.framework.DeferredMessageManager;
import com.normevio.lockpoint.framework.LockpointMultiPartRequestHelper;
import com.normevio.lockpoint.framework.LockpointServletActionContext;
import com.normevio.lockpoint.locks.LockHelper;
import com.normevio.lockpoint.locks.LockManager;
import com.normevio.lockpoint.settings.SpaceAttributesManager;
import com.normevio.lockpoint.util.LockpointPluginContainerManager;
import com.normevio.lockpoint.util.LockpointUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OverrideViewPageAttachmentsAction extends ViewPageAttachmentsAction implements PageAware, TinyUrlAware,
        CaptchaAware {
    
    /**
     * Own copy of the page, kept beside the superclass's by setPage. It is used for lock lookups,
     * permission checks and getPageSpace; while it is null, getPageSpace returns null.
     */
    private AbstractPage page;
    /**
     * Stays null until setOnSuccess accepts a URL; while null, getRedirectTarget falls back to the
     * attachments view of the current page.
     */
    private String redirectTarget;
    private String fileName;
    private static final Logger logger = LoggerFactory.getLogger(OverrideViewPageAttachmentsAction.class);
    private LockpointUtil lockpointUtil;
    /**
     * When true, doUnlock releases the current user's own WebDAV lock instead of answering with an
     * error that carries a check-in link.
     */
    private Boolean forcedCheckin = Boolean.FALSE;
    /**
     * Set only through its setter, since lookupComponents does not fetch it; doUnlock passes it on
     * when building the WebDAV check-in URL.
     */
    private XsrfTokenGenerator xsrfTokenGenerator;
    
    public void setXsrfTokenGenerator(final XsrfTokenGenerator xsrfTokenGenerator) {
        this.xsrfTokenGenerator = xsrfTokenGenerator;
    }
    
    public void setLockpointUtil(final LockpointUtil lockpointUtil) {
        this.lockpointUtil = lockpointUtil;
    }
    
    public void setLockService(final LockService lockService) {
        this.lockService = lockService;
    }
    
    public void setLockManager(final LockManager lockManager) {
        this.lockManager = lockManager;
    }
    
    public void setLockHelper(final LockHelper lockHelper) {
        this.lockHelper = lockHelper;
    }
    
    public void setSpaceAttributesManager(final SpaceAttributesManager spaceAttributesManager) {
        this.spaceAttributesManager = spaceAttributesManager;
    }
    
    public void setDeferredMessageManager(final DeferredMessageManager deferredMessageManager) {
        this.deferredMessageManager = deferredMessageManager;
    }
    
    private DeferredMessageManager deferredMessageManager;
    private SpaceAttributesManager spaceAttributesManager;
    /**
     * Filled by setA and read only by lockOrUnlockAll. Repeated setA calls append, so an id sent
     * twice is processed twice, and the second pass finds the lock state already changed.
     */
    private List<Long> attachmentsToLockOrUnlock = new ArrayList<>();
    
    
    private LockpointServletActionContext lockpointServletActionContext;
    private LockpointMultiPartRequestHelper lockpointMultiPartRequestHelper;
    private LockService lockService;
    private LockManager lockManager;
    private LockHelper lockHelper;
    
    /**
     * Overwrites every collaborator field except xsrfTokenGenerator with the instance held by the
     * plugin container singleton, replacing anything the setters injected. The multipart helper
     * and the servlet action context have no setters, so only this method fills them. Each handler
     * that touches a collaborator must call it first.
     */
    private void lookupComponents() {
        // Fetch the plugin components from the plugin container
        LockpointPluginContainerManager pluginContainerManager =
                LockpointPluginContainerManager.getInstance();
        
        this.lockpointUtil = pluginContainerManager.getComponent(LockpointUtil.class);
        this.lockService = pluginContainerManager.getComponent(LockService.class);
        this.lockManager = pluginContainerManager.getComponent(LockManager.class);
        this.lockHelper = pluginContainerManager.getComponent(LockHelper.class);
        this.spaceAttributesManager = pluginContainerManager.getComponent(SpaceAttributesManager.class);
        this.deferredMessageManager = pluginContainerManager.getComponent(DeferredMessageManager.class);
        this.lockpointMultiPartRequestHelper = pluginContainerManager.getComponent(LockpointMultiPartRequestHelper.class);
        this.lockpointServletActionContext = pluginContainerManager.getComponent(LockpointServletActionContext.class);
        
    }
    
    public void setFileName(final String fileName) {
        this.fileName = fileName;
    }
    
    public String getFileName() {
        return fileName;
    }
    
    public void setForced(final Boolean forced) {
        this.forcedCheckin = forced;
    }
    
    public Boolean getForced() {
        return forcedCheckin;
    }
    
    @Override
    public String doDefault() {
        lookupComponents();
        
        // The getAndClear calls empty the queues, so a queued message is shown on one view only.
        List<String> deferredErrors = deferredMessageManager.getAndClearDeferredErrors();
        List<String> deferredNotes = deferredMessageManager.getAndClearDeferredNotes();
        for (String deferredError : deferredErrors) {
            addActionError(deferredError);
        }
        for (String deferredNote : deferredNotes) {
            addActionMessage(deferredNote);
        }
        
        return super.doDefault();
    }
    
    @Override
    @RequireSecurityToken(true)
    public String execute() {
        // The security token check comes from the annotation; the component lookup then runs
        // before the standard attachment handling.
        lookupComponents();
        
        return super.execute();
    }
    
    /**
     * Reads every file name in the multipart upload and asks the lock helper whether the current
     * user may upload over that file's lock. An error is added for each refused file, and a name
     * with no attachment record is skipped. If any file was refused, the method returns before the
     * standard validation runs. For example, with three files where only the second is locked by
     * someone else, there is one error and super.validateUpload is not called. With locking
     * disabled in the space, only the standard validation runs.
     */
    @Override
    protected void validateUpload() {
        lookupComponents();
        
        final ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        
        if (spaceAttributesManager.isLockpointEnabledInSpace(getPageSpace())) {
            final List<String> filenames = lockpointMultiPartRequestHelper.getFilenames(super.getCurrentRequest());
            boolean errorFound = false;
            for (final String filenameRequested : filenames) {
                try {
                    final AttachmentLockInfo lock = lockService.getLock(page, filenameRequested);
                    final UploadPermission result = lockHelper.isUploadAllowed(lock, user, false);
                    
                    if (!result.isAllowed()) {
                        addActionError(result.getMessage());
                        errorFound = true;
                    }
                } catch (final LockpointAttachmentNotFoundException e) {
                    // Ignore an anticipated exception
                    continue;
                }
            }
            if (errorFound) {
                return;
            }
        }
        
        super.validateUpload();
    }
    
    /**
     * Parses a comma-separated id list. StringUtils.split drops empty tokens, so "12,,x,34" adds
     * 12 and 34, while "x" fails Long.parseLong and is only logged at debug level.
     */
    public void setA(final String attachmentIds) {
        final String[] stringIds = StringUtils.split(attachmentIds, ",");
        for (final String idString : stringIds) {
            try {
                this.attachmentsToLockOrUnlock.add(Long.parseLong(idString));
            } catch (final NumberFormatException e) {
                logger.debug("Received lock request for invalid attachment ID: " + idString);
            }
        }
    }
    
    @Override
    public void setPage(final AbstractPage page) {
        // Both copies are needed: the superclass uses its own, and this class reads the local
        // field.
        super.setPage(page);
        this.page = page;
    }
    
    public AbstractPage getPage() {
        return this.page;
    }
    
    public boolean isViewPermissionRequired() {
        return true;
    }
    
    public boolean isLatestVersionRequired() {
        return true;
    }
    
    public boolean isPageRequired() {
        return true;
    }
    
    public String getRedirectTarget() {
        lookupComponents();
        
        if (redirectTarget != null) {
            return redirectTarget;
        } else {
            // The fallback points at the standard attachments page for the current page id, e.g.
            // "/pages/viewpageattachments.action?pageId=42".
            return "/pages/viewpageattachments.action?pageId=" + getPageId();
        }
    }
    
    public void setOnSuccess(final String onSuccess) {
        URI uri = null;
        try {
            uri = new URI(onSuccess);
        } catch (final URISyntaxException e) {
            uri = null;
        }
        if (uri == null) {
            logger.debug("URI failed to parse: " + onSuccess);
            redirectTarget = null;
            return;
        }
        
        final String path = uri.getPath();
        final String query = uri.getQuery();
        final String fragment = uri.getFragment();
        
        // Lock and unlock actions are not accepted as redirect targets
        if (path.startsWith("/lockpoint/lock.action")
                || path.startsWith("/lockpoint/unlock.action")
                || path.startsWith("/lockpoint/lockAll.action")
                || path.startsWith("/lockpoint/unlockAll.action")) {
            // A lock or unlock action path is refused without touching redirectTarget, so any
            // earlier target stays in place.
            return;
        }
        
        // Rebuild the URI from path, query and fragment only, dropping scheme and host
        URI relativeUri = null;
        try {
            // The multi-argument URI constructor quotes characters that are illegal in each
            // component, and toASCIIString then percent-encodes any non-ASCII characters.
            relativeUri = new URI(null, null, path, query, fragment);
        } catch (final URISyntaxException e) {
            logger.error("URI failed to parse: " + onSuccess);
            redirectTarget = null;
            return;
        }
        
        // Assemble final out URL
        redirectTarget = relativeUri.toASCIIString();
    }
    
    /**
     * Handles lock an attachment.
     *
     * @return action result
     */
    public String doLock() {
        lookupComponents();
        
        final ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        
        if (!spaceAttributesManager.isLockpointEnabledInSpace(getPageSpace())) {
            // Lockpoint is disabled in this space, nothing to do
            return "success";
        }
        
        // Check updating attachment is permitted under current permissions for this context
        final Attachment attachment = attachmentManager.getAttachment(page, fileName);
        if (canEditAttachment(attachment) == false) {
            addActionError(getText("com.obrono.plugins.lockpoint.noPermissionForAction"));
            return "error";
        }
        
        try {
            final AttachmentLockInfo lock = lockService.getLock(page, fileName);
            // Update the lock
            if (lockHelper.isLockedByAnyone(lock)) {
                String message = "com.obrono.plugins.lockpoint.filecheckedouttootheruser";
                if (lockHelper.isLockedByGivenUser(lock, user)) {
                    message = lockHelper.isLockedWithWebDav(lock) ? "com.obrono.plugins.lockpoint.filealreadylockedwithwebdav"
                            : "com.obrono.plugins.lockpoint.filealreadylocked";
                }
                addActionError(message, new Object[] { fileName, lockHelper.getLockOwnerDisplayName(lock) });
                return "error";
            }
            lockManager.lock(lock, user, false);
            return "success";
        } catch (final LockpointAttachmentNotFoundException e) {
            addActionError(getText("com.obrono.plugins.lockpoint.noPermissionForAction"));
            return "error";
        }
    }
    
    /**
     * Handles unlock an attachment.
     *
     * @return action result
     */
    public String doUnlock() {
        lookupComponents();
        
        if (!spaceAttributesManager.isLockpointEnabledInSpace(getPageSpace())) {
            // Lockpoint is disabled in this space, nothing to do
            return "success";
        }
        
        final Attachment attachment = attachmentManager.getAttachment(page, fileName);
        final ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        
        // Unlike doLock, this also rejects an anonymous request before the lock is looked up.
        if (canEditAttachment(attachment) == false || user == null) {
            addActionError(getText("com.obrono.plugins.lockpoint.noPermissionForAction"));
            return "error";
        }
        
        try {
            final AttachmentLockInfo lock = lockService.getLock(page, fileName);
            // Update the lock
            final boolean isLockedByGivenUser = lockHelper.isLockedByGivenUser(lock, user);
            // Because && binds tighter than ||, this reads as: held by this user, or (locked by
            // anyone and the user is an administrator).
            if (isLockedByGivenUser
                    || lockHelper.isLockedByAnyone(lock) && lockpointUtil.isLockpointAdministrator(
                            AuthenticatedUserThreadLocal.get(), getPage().getSpace())) {
                if (isLockedByGivenUser && lockHelper.isLockedWithWebDav(lock) && !forcedCheckin) {
                    final HttpServletRequest request = lockpointServletActionContext.getRequest();
                    // The error carries a check-in URL built from the current request, the lock
                    // and the page, so the user can release the WebDAV lock explicitly.
                    final String url = LockpointUtil.generateCheckInOutURL(Boolean.TRUE, request, lock, page,
                            xsrfTokenGenerator,
                            Boolean.TRUE);
                    addActionError("com.obrono.plugins.lockpoint.filecheckedoutwebdav",
                            new Object[] { fileName, lockHelper.getLockDate(lock), url ,});
                    return "error";
                }
                lockManager.unlock(lock, user);
                return "success";
            }
            addActionError("com.obrono.plugins.lockpoint.filealreadycheckedin", new Object[] { fileName, });
            return "error";
        } catch (final LockpointAttachmentNotFoundException e) {
            addActionError(getText("com.obrono.plugins.lockpoint.noPermissionForAction"));
            return "error";
        }
    }
    
    /**
     * Action for lock All.
     *
     * @return result: success
     */
    public String doLockAll() {
        return lockOrUnlockAll(true);
    }
    
    /**
     * Action for unlock all.
     *
     * @return result: success
     */
    public String doUnlockAll() {
        return lockOrUnlockAll(false);
    }
    
    /**
     * Handles locking or unlocking all attachments.
     *
     * @param lockAll
     *            true for locking, false for unlocking
     *
     * @return action result
     */
    private String lockOrUnlockAll(final boolean lockAll) {
        lookupComponents();
        
        final ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        
        if (!spaceAttributesManager.isLockpointEnabledInSpace(getPageSpace())) {
            // Lockpoint is disabled in this space, nothing to do
            return "success";
        }
        
        // Check Lock/Unlock all is permitted under current permissions for this context
        if (!lockpointUtil.hasPermissionToLockUnlockAll(getAuthenticatedUser(), page)) {
            addActionError(getText("com.obrono.plugins.lockpoint.noPermissionForAction"));
            return "error";
        }
        
        // now operate for each attachment
        for (final Long id : attachmentsToLockOrUnlock) {
            logger.debug("Trying to process attachmentId {}", id);
            try {
                // check attachmentId entry is valid
                if (id == null) {
                    continue;
                }
                
                // only attachments of the current page are handled here
                final Attachment attachment = attachmentManager.getAttachment(id);
                if (attachment == null || attachment.getContainer() == null
                        || attachment.getContainer().getId() != page.getId()) {
                    continue;
                }
                
                final AttachmentLockInfo lock = lockService.getLock(attachment);
                
                // Update the lock
                if (lockAll && !lockHelper.isLockedByAnyone(lock)) {
                    lockManager.lock(lock, user, false);
                } else if (!lockAll && lockHelper.isLockedByGivenUser(lock, user)) {
                    lockManager.unlock(lock, user);
                }
            } catch (final LockpointAttachmentNotFoundException e) {
                // Ignore
            }
        }
        return "success";
    }
    
    /**
     * Error message for attachment not yet locked.
     *
     * @return action result
     */
    public String doNotLocked() {
        addActionError("com.obrono.plugins.lockpoint.filenotcheckedout", new Object[] { fileName });
        return "error";
    }
    
    /**
     * Adds the current user to the notifications of the attachment's lock.
     *
     * @return action result
     */
    public String doNotifyMe() {
        lookupComponents();
        
        logger.debug("Got request to notify for {}, file: {}", page, fileName);
        if (!spaceAttributesManager.isLockpointEnabledInSpace(getPageSpace())) {
            return "success";
        }
        
        try {
            final AttachmentLockInfo lock = lockService.getLock(page, fileName);
            if (!lockHelper.isLockedByAnyone(lock)) {
                deferredMessageManager.addDeferredError(
                        "com.obrono.plugins.lockpoint.xwork.actions.ViewSpaceLocksAction.notcheckedout", fileName);
            } else {
                lockManager.addNotification(lock, AuthenticatedUserThreadLocal.get());
                deferredMessageManager.addDeferredNote("com.obrono.plugins.lockpoint.notificationadded", fileName);
            }
        } catch (final LockpointAttachmentNotFoundException e) {
            deferredMessageManager.addDeferredError("com.obrono.plugins.lockpoint.filedoesnotexist", fileName);
        }
        
        return "success";
    }
    
    /**
     * Removes the current user from the notifications of the attachment's lock.
     *
     * @return action result
     */
    public String doCancelNotify() {
        lookupComponents();
        
        logger.debug("Got request to remove notification for {}, file: {}", page, fileName);
        if (!spaceAttributesManager.isLockpointEnabledInSpace(getPageSpace())) {
            return "success";
        }
        
        try {
            final AttachmentLockInfo lock = lockService.getLock(page, fileName);
            lockManager.removeNotification(lock, AuthenticatedUserThreadLocal.get());
            deferredMessageManager.addDeferredNote("com.obrono.plugins.lockpoint.notificationcanceled", fileName);
        } catch (final LockpointAttachmentNotFoundException e) {
            deferredMessageManager.addDeferredError("com.obrono.plugins.lockpoint.filedoesnotexist", fileName);
        }
        
        return "success";
    }
    
    /**
     * Determine whether lock or unlock are allowed--the given attachment's permission must be tested.
     *
     * @param attachment the attachment to check, may be null
     * @return true if it's ok
     */
    private Boolean canEditAttachment(final Attachment attachment) {
        return attachment != null && (permissionManager.hasCreatePermission(getAuthenticatedUser(), page,
                Attachment.class) ||
                permissionManager.hasPermission(getAuthenticatedUser(), Permission.EDIT, attachment));
    }
    
    /**
     * Null-safe, so the space checks receive null rather than failing when no page was set.
     */
    private Space getPageSpace() {
        if (this.page == null) {
            return null;
        }
        return this.page.getSpace();
    }
    
}
