/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.themes;

/** A look of Confluence's pages. */
public interface Theme {
    /** True when the space's pages show the sidebar. */
    boolean hasSpaceSideBar();
}
