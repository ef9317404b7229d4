/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.core;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Formats dates for one user: the host's date-time pattern in the user's time zone and locale. */
public class DateFormatter {
    private final String dateTimePattern;
    private final TimeZone timeZone;
    private final Locale locale;

    public DateFormatter(String dateTimePattern, TimeZone timeZone, Locale locale) {
        this.dateTimePattern = dateTimePattern;
        this.timeZone = timeZone;
        this.locale = locale;
    }

    /** Null for a null date. */
    public String formatDateTime(Date date) {
        if (date == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(dateTimePattern, locale);
        format.setTimeZone(timeZone);
        return format.format(date);
    }
}
