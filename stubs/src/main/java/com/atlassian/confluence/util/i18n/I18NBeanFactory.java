/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.util.i18n;

import java.util.Locale;

/** Gives the texts of a locale. */
public interface I18NBeanFactory {
    I18NBean getI18NBean(Locale locale);
}
