/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.user;

import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import java.util.TimeZone;

/** One user's preferences (anonymous when the user is null): their time zone. */
public class ConfluenceUserPreferences {
    private final ConfluenceUser user;
    private final TimeZone timeZone;

    public ConfluenceUserPreferences(ConfluenceUser user, TimeZone timeZone) {
        this.user = user;
        this.timeZone = timeZone;
    }

    /** The host's date-time format, in this user's time zone and locale. */
    public DateFormatter getDateFormatter(FormatSettingsManager formatSettingsManager, LocaleManager localeManager) {
        return new DateFormatter(formatSettingsManager.getDateTimeFormat(), timeZone, localeManager.getLocale(user));
    }
}
