/*
 * Serves the per-space admin screen, opening it in input mode. It admits only users who pass the
 * base space action's checks and are Lockpoint administrators for that space.
 */
package com.normevio.lockpoint.actions;

import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;
import com.atlassian.confluence.spaces.actions.SpaceAware;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.normevio.lockpoint.util.LockpointUtil;

/**
 * Struts action mapped to the per-space admin screen
 *
 */
public class LockpointSpaceAdminAction extends AbstractSpaceAction implements SpaceAware {

    /**
     * Set through setLockpointUtil; isPermitted calls it, so it must be injected before permission
     * checks run.
     */
    private LockpointUtil lockpointUtil;

    public void setLockpointUtil(LockpointUtil lockpointUtil) {
        this.lockpointUtil = lockpointUtil;
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public String doDefault() {
        return INPUT;
    }

    public boolean isSpaceRequired() {
        return true;
    }

    public boolean isViewPermissionRequired() {
        return true;
    }

    @Override
    public boolean isPermitted() {
        return (super.isPermitted() && lockpointUtil.isLockpointAdministrator(AuthenticatedUserThreadLocal.get(), getSpace()));
    }
}
