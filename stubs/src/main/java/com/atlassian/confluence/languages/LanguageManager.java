/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.languages;

import java.util.List;

/** The languages installed in the host. */
public interface LanguageManager {
    List<Language> getLanguages();
}
