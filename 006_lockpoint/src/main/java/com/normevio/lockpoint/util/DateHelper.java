/*
 * Builds per-user date-time formatters. The locale comes from LocaleManager, the time zone from
 * the user's own setting (or the default when the user is null), the pattern from the global
 * format settings, and the text printed for a missing date from the localized "dateNone" key. Each
 * formatter method is timed by a profiling span that try-with-resources closes as the method
 * returns.
 */
package com.normevio.lockpoint.util;

import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.normevio.lockpoint.ProfilingSpan;
import com.normevio.lockpoint.Profiler;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class DateHelper {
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

    /**
     * Gives a new Date on each call, so "now" comes from one place for callers.
     */
    public Date getCurrentDate() {
        return new Date();
    }

    /**
     * A null user, such as an anonymous one, falls back to the default time zone instead of a
     * per-user lookup.
     */
    private TimeZone getTimeZoneForUser(ConfluenceUser user) {
        if(user != null) {
            return timeZoneManager.getUserTimeZone(user.getKey());
        } else {
            return timeZoneManager.getDefaultTimeZone();
        }

    }

    public Locale getLocaleForUser(ConfluenceUser user) {
        return localeManager.getLocale(user);
    }

    public NullAcceptingDateFormat getDateTimeFormatForUser(ConfluenceUser user) {
        try(ProfilingSpan jps = Profiler.start("DateHelper#getDateTimeFormatForUser")) {
            return getDateTimeFormat(getLocaleForUser(user),
                    getTimeZoneForUser(user));
        }
    }

    /**
     * Builds a new formatter on each call, so callers never share one SimpleDateFormat, which is
     * not thread-safe.
     */
    public NullAcceptingDateFormat getDateTimeFormat(Locale locale, TimeZone timeZone) {
        try(ProfilingSpan jps = Profiler.start("DateHelper#getDateTimeFormat")) {
            String fmt = formatSettingsManager.getDateTimeFormat();
            String noTime = i18nResolver.getText(locale, "com.obrono.plugins.lockpoint.dateNone");
            return new NullAcceptingDateFormat(fmt, locale, timeZone, noTime);
        }
    }

}
