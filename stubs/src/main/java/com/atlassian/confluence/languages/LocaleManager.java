/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.languages;

import com.atlassian.confluence.user.ConfluenceUser;
import java.util.Locale;

/** The locale each user reads the host in. */
public interface LocaleManager {
    Locale DEFAULT_LOCALE = Locale.UK;

    Locale getLocale(ConfluenceUser user);
}
