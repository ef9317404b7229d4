/*
 * Builds per-user date-time formatters. getDateTimeFormatForUser resolves the user's locale and
 * time zone from the injected managers, then delegates to getDateTimeFormat. That method combines
 * them with the site-wide date-time pattern and a localized "no value" text into a
 * NullAcceptingDateFormat. Each of the two public format methods runs inside its own nested
 * profiling span.
 */
package com.normevio.lockpoint.util;

import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.normevio.lockpoint.Profiler;
import com.normevio.lockpoint.ProfilingSpan;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.inject.Inject;

import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class DateHelper {


    private final static org.slf4j.Logger logger = LoggerFactory.getLogger(DateHelper.class);
    private FormatSettingsManager formatSettingsManager;
    private LocaleManager localeManager;
    private TimeZoneManager timeZoneManager;
    private I18nResolver i18nResolver;

    @Inject
    public DateHelper(@ComponentImport FormatSettingsManager formatSettingsManager,
                      @ComponentImport LocaleManager localeManager,
                      @ComponentImport TimeZoneManager timeZoneManager,
                      @ComponentImport I18nResolver i18nResolver) {
        this.formatSettingsManager = formatSettingsManager;
        this.localeManager = localeManager;
        this.timeZoneManager = timeZoneManager;
        this.i18nResolver = i18nResolver;
    }

    public Date getCurrentDate() {
        return new Date();
    }

    /**
     * A null user, such as an anonymous visitor, gets the default time zone; otherwise the zone is
     * looked up by the user's key.
     */
    private TimeZone resolveTimeZone(ConfluenceUser user) {
        if (user != null) {
            return timeZoneManager.getUserTimeZone(user.getKey());
        } else {
            return timeZoneManager.getDefaultTimeZone();
        }
    }

    public Locale getLocaleForUser(ConfluenceUser user) {
        return this.localeManager.getLocale(user);
    }

    public NullAcceptingDateFormat getDateTimeFormatForUser(ConfluenceUser user) {

        // Try-with-resources ends the timing span even when a locale or time zone lookup throws.
        try (ProfilingSpan span = Profiler.startNestedSpan("DateHelper#getDateTimeFormatForUser")) {
            Locale locale = this.getLocaleForUser(user);
            TimeZone timeZone = this.resolveTimeZone(user);
            return this.getDateTimeFormat(locale, timeZone);
        }
    }

    public NullAcceptingDateFormat getDateTimeFormat(Locale locale, TimeZone timeZone) {
        try (ProfilingSpan span = Profiler.startNestedSpan("DateHelper#getDateTimeFormat")) {
            String dateFormat = this.formatSettingsManager.getDateTimeFormat();
            // The text shown for absent dates is resolved in the given locale and handed to the
            // formatter along with the pattern and time zone.
            String noValueText = this.i18nResolver.getText(locale, "com.obrono.plugins.lockpoint.dateNone");
            return new NullAcceptingDateFormat(dateFormat, locale, timeZone, noValueText);
        }
    }


}
