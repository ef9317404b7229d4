package com.normevio.lockpoint.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;

/**
 * Struts action mapped to the admin screen.
 *
 */
public class LockpointAdminAction extends ConfluenceActionSupport {

    /**
     * Only renders the input view; nothing is loaded or changed here.
     */
    public String doDefault() {
        return INPUT;
    }

}
