/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.sal.api.message;

import java.io.Serializable;
import java.util.Locale;

/** Resolves the plug-in's i18n keys to text. */
public interface I18nResolver {
    String getText(String key, Serializable... arguments);

    String getText(Locale locale, String key, Serializable... arguments);
}
