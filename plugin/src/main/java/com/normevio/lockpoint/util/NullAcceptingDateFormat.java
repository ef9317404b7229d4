/*
 * Wraps a SimpleDateFormat fixed to one locale and time zone, and prints a configured text instead
 * of a date when the value is null.
 */
package com.normevio.lockpoint.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class NullAcceptingDateFormat {
    private SimpleDateFormat dateFormat;
    private String nullText;

    public NullAcceptingDateFormat(String format, Locale locale, TimeZone timeZone, String nullText) {
        this.dateFormat = new SimpleDateFormat(format, locale);
        this.dateFormat.setLenient(false);
        this.dateFormat.setTimeZone(timeZone);
        this.nullText = nullText;
    }

    public String format(Date date) {
        if (date != null) {
            return this.dateFormat.format(date);
        } else {
            return this.nullText;
        }
    }

    /**
     * Takes epoch milliseconds and maps null to nullText; for example, 0L prints the epoch instant
     * as seen in the formatter's time zone.
     */
    public String format(Long dateMsec) {
        return format((dateMsec != null) ? new Date(dateMsec) : null);
    }
}
