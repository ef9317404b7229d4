/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.themes;

/** Finds the theme each space is drawn with. */
public interface ThemeManager {
    Theme getSpaceTheme(String spaceKey);
}
