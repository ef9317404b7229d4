package com.normevio.lockpoint.actions;

import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.actions.RemoveAttachedFileAction;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.xwork.http.HttpMethodRequired;
import com.atlassian.xwork.HttpMethod;
import com.atlassian.xwork.PermittedMethods;
import com.atlassian.xwork.RequireSecurityToken;
import com.normevio.lockpoint.AttachmentLockInfo;
import com.normevio.lockpoint.activeobjects.exceptions.LockpointAttachmentNotFoundException;
import com.normevio.lockpoint.activeobjects.services.LockService;
import com.normevio.lockpoint.framework.LockpointServletActionContext;
import com.normevio.lockpoint.locks.LockHelper;
import com.normevio.lockpoint.locks.LockManager;
import com.normevio.lockpoint.settings.SpaceAttributesManager;
import com.normevio.lockpoint.util.LockpointPluginContainerManager;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Overrides the standard RemoveAttachedFileAction.
 *
 * @see com.atlassian.confluence.pages.actions.RemoveAttachedFileAction
 */
public class OverrideRemoveAttachmentAction extends RemoveAttachedFileAction {
    private final static Logger log = LoggerFactory.getLogger(OverrideRemoveAttachmentAction.class);

    private LockpointServletActionContext lockpointServletActionContext;
    private SpaceAttributesManager spaceAttributesManager;
    private LockService lockService;
    private LockManager lockManager;
    private LockHelper lockHelper;

    public void setSpaceAttributesManager(SpaceAttributesManager spaceAttributesManager) {
        this.spaceAttributesManager = spaceAttributesManager;
    }

    /**
     * Injects the {@link LockService} instance
     *
     * @param lockService the {@link LockService} implementation to set
     */
    public void setLockService(LockService lockService) {
        this.lockService = lockService;
    }

    /**
     * Injects the {@link LockManager} instance
     *
     * @param lockManager the {@link LockManager} implementation to set
     */
    public void setLockManager(LockManager lockManager) {
        this.lockManager = lockManager;
    }

    /**
     * Injects the {@link LockHelper} instance
     *
     * @param lockHelper the {@link LockHelper} implementation to set
     */
    public void setLockHelper(LockHelper lockHelper) {
        this.lockHelper = lockHelper;
    }

    /**
     * Fetches the components from the plugin container, overwriting any injected values.
     */
    private void lookupComponents() {
        LockpointPluginContainerManager pluginContainerManager = LockpointPluginContainerManager.getInstance();

        spaceAttributesManager = pluginContainerManager.getComponent(SpaceAttributesManager.class);
        lockService = pluginContainerManager.getComponent(LockService.class);
        lockManager = pluginContainerManager.getComponent(LockManager.class);
        lockHelper = pluginContainerManager.getComponent(LockHelper.class);
    }

    private LockpointServletActionContext getActionContext() {
        // Fetched once on first use and then reused for the life of this action.
        if (lockpointServletActionContext == null) {
            lockpointServletActionContext = LockpointPluginContainerManager.getInstance().getComponent(LockpointServletActionContext.class);
        }
        return lockpointServletActionContext;
    }

    /**
     * Gets the attachment that is being deleted and checks to make sure that it's
     * not locked by another user, releasing the lock otherwise when release is set.
     *
     * @param release whether the lock is released when the removal is not blocked
     * @return boolean indicating whether the removal is blocked - true means the
     * attachment is locked by another user, false if the user can
     * delete neatly.
     */
    private Boolean unlockIfAllowed(final boolean release) {

        final Attachment attachment = getAttachment();
        // With no attachment, removal is not blocked here.
        if (attachment == null) {
            return false;
        }

        AttachmentLockInfo attachmentLock;
        try {
            attachmentLock = lockService.getLock(attachment);
        } catch (LockpointAttachmentNotFoundException e) {
            // An attachment without a lock record is not blocked.
            return false;
        }

        // Blocked only when someone other than the current user holds the lock.
        if (lockHelper.isLockedByAnyone(attachmentLock) && !lockHelper.isLockedByCurrentUser(attachmentLock)) {
            addActionError("com.obrono.plugins.lockpoint.filecheckedouttootheruser",
                    attachment.getFileName(), lockHelper.getLockOwnerDisplayName(attachmentLock));
            return true;
        }
        if (!release) {
            return false;
        }

        log.debug("Removing lockpoint data for {}", attachmentLock);
        // Also runs when nobody holds the lock. The lock is released before the base action's
        // removal runs.
        lockManager.unlock(attachmentLock, AuthenticatedUserThreadLocal.get());

        return false;
    }

    @Override
    @PermittedMethods({HttpMethod.GET})
    public String execute() {
        lookupComponents();
        // In spaces without Lockpoint this goes straight to the base action.
        if (spaceAttributesManager.isLockpointEnabledInSpace(getSpace())) {
            // This GET path only checks the lock; the lock is released in doRemove.
            if (unlockIfAllowed(false)) {
                return ERROR;
            }
        }
        return super.execute();
    }

    @Override
    @RequireSecurityToken(true)
    @HttpMethodRequired(HttpMethod.POST)
    public String doRemove() {
        lookupComponents();
        if (spaceAttributesManager.isLockpointEnabledInSpace(getSpace())) {
            if (unlockIfAllowed(true)) {

                // Only this POST path sets 403 on the live response; execute returns ERROR without
                // changing the status.
                getActionContext().getResponse().setStatus(HttpServletResponse.SC_FORBIDDEN);

                return ERROR;
            }
        }
        return super.doRemove();
    }

    @Override
    public boolean isPermitted() {
        lookupComponents();
        // Only the REMOVE permission on the attachment is checked here; lock state is checked in
        // execute and doRemove.
        return permissionManager.hasPermission(getAuthenticatedUser(), Permission.REMOVE, getAttachment());
    }
}
