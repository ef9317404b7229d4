/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.spaces.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;

/** Confluence's base of the actions about one space, named by the key parameter. */
public abstract class AbstractSpaceAction extends ConfluenceActionSupport implements SpaceAware {
    protected SpaceManager spaceManager;
    protected PermissionManager permissionManager;
    private Space space;

    public void setSpaceManager(SpaceManager spaceManager) {
        this.spaceManager = spaceManager;
    }

    public void setPermissionManager(PermissionManager permissionManager) {
        this.permissionManager = permissionManager;
    }

    /** Sets the space with the key (null when there is none). */
    public void setKey(String key) {
        space = spaceManager.getSpace(key);
    }

    public String getKey() {
        return space == null ? null : space.getKey();
    }

    @Override
    public Space getSpace() {
        return space;
    }

    @Override
    public boolean isSpaceRequired() {
        return true;
    }

    @Override
    public boolean isViewPermissionRequired() {
        return false;
    }

    /** Refused without a space when one is required, or without view rights when they are. */
    @Override
    public boolean isPermitted() {
        if (space == null) {
            return !isSpaceRequired();
        }
        return !isViewPermissionRequired() || permissionManager.hasPermission(getAuthenticatedUser(), Permission.VIEW, space);
    }
}
