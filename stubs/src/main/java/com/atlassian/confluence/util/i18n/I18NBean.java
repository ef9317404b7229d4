/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.util.i18n;

import java.util.ResourceBundle;

/** Texts of one locale, by key. */
public interface I18NBean {
    String getText(String key, Object[] arguments);

    /** The texts as a bundle, by key. */
    ResourceBundle getResourceBundle();
}
