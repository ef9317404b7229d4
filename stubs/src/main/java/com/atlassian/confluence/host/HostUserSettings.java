/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.host;

import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.atlassian.sal.api.user.UserKey;
import java.util.Locale;
import java.util.TimeZone;

/** Every user's time zone, date format and locale: the host's defaults (UTC, UK). */
public class HostUserSettings implements TimeZoneManager, FormatSettingsManager, LocaleManager {
    /** The time zone of every user. */
    static final String TIME_ZONE_ID = "UTC";

    @Override
    public TimeZone getUserTimeZone(UserKey user) {
        return getDefaultTimeZone();
    }

    @Override
    public TimeZone getDefaultTimeZone() {
        return TimeZone.getTimeZone(TIME_ZONE_ID);
    }

    @Override
    public String getDateTimeFormat() {
        return "dd MMM yyyy HH:mm";
    }

    @Override
    public Locale getLocale(ConfluenceUser user) {
        return DEFAULT_LOCALE;
    }
}
