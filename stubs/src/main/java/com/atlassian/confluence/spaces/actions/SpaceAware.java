/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.spaces.actions;

import com.atlassian.confluence.spaces.Space;

/** An action about one space. */
public interface SpaceAware {
    Space getSpace();

    /** True when the action cannot run without a space. */
    boolean isSpaceRequired();

    /** True when the user must be allowed to view the space. */
    boolean isViewPermissionRequired();
}
