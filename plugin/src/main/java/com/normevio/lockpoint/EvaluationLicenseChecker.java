package com.normevio.lockpoint;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.normevio.lockpoint.xrefs.PluginXrefManager;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class EvaluationLicenseChecker {

    private static final Logger log = LoggerFactory.getLogger(EvaluationLicenseChecker.class);

    private PluginLicenseManager licenseManager;
    private PluginSettingsFactory settingsFactory;
    private PluginSettings settings;

    public EvaluationLicenseChecker(@ComponentImport PluginLicenseManager licenseManager,
                                    @ComponentImport PluginSettingsFactory settingsFactory,
                                    PluginXrefManager xrefManager) {
        this.licenseManager = licenseManager;
        this.settingsFactory = settingsFactory;
        // Global settings are created once, and every timestamp below is read and written through
        // this instance.
        this.settings = settingsFactory.createGlobalSettings();
    }

    // stored timestamps are seconds relative to a fixed offset
    private Integer getDaysSinceStored(String key) {
        Object value = settings.get(key);
        // A missing or non-String value gives null, which the caller treats as the first check of
        // an evaluation.
        if (!(value instanceof String)) {
            return null;
        }

        // Stored values are epoch seconds minus 1400000000. For example, a stored "100000000"
        // means 1500000000. A non-numeric string throws NumberFormatException.
        int sinceEpoch = Integer.parseInt((String)value) + 1400000000;
        int now = (int)(System.currentTimeMillis() / 1000);

        // Integer division truncates toward zero, so 86399 seconds give 0 days. A stored time in
        // the future gives a negative count.
        return (now - sinceEpoch) / 86400; // seconds in a day
    }

    private void storeCurrentTimestamp(String key) {
        int now = (int)(System.currentTimeMillis() / 1000);
        // This is the inverse of the offset added in getDaysSinceStored.
        settings.put(key, Integer.toString(now - 1400000000));
    }

    private void removeSetting(String key) {
        settings.remove(key);
    }

    /**
     * Returns true only for an evaluation license outside its window whose expiry is missing,
     * unreadable or reached. No license at all counts as not expired.
     */
    public final boolean isLicenseExpired() {
        final String IA_KEY = "com.atlassian.confluence.officeconnector.ia";;

        Option<PluginLicense> license = licenseManager.getLicense();

        if (!license.isDefined()) {
            return false; // nothing to check here
        }

        PluginLicense pluginLicense = (PluginLicense) license.get();
        boolean isEvaluation = pluginLicense.isEvaluation();

        // if the license is *not* an evaluation...
        if (!isEvaluation) {
            Option<LicenseError> licenseError = pluginLicense.getError();

            // and if it is valid without errors, forget the evaluation timestamp
            if (pluginLicense.isValid() && !licenseError.isDefined()) {
                // Clearing the key means a later evaluation license starts a fresh window.
                removeSetting(IA_KEY);
            }
            // it's not expired
            return false;
        }

        // if the current license is an evaluation
        Integer daysEval = getDaysSinceStored(IA_KEY);
        // The first check of an evaluation license starts its window and reports not expired.
        if (daysEval == null) {
            // set the timestamp
            storeCurrentTimestamp(IA_KEY);
            return false;
        } else if (daysEval >= 0 && daysEval < 90) {
            // still within the evaluation window, it's not expired yet
            return false;
        }

        // the support entitlement number is needed to look up the expiry date;
        // without it, the license is treated as expired
        Option<String> infoSupportEntitlementNumber = pluginLicense.getSupportEntitlementNumber();
        // From day 90 on, or with a negative day count, every path that lacks a usable expiry
        // returns true.
        String key = infoSupportEntitlementNumber.isDefined() ? (String) infoSupportEntitlementNumber.get() : null;

        if (key == null) {
            return true;
        }

        // the expiry date is read from a system property keyed by the support entitlement number
        String expDate = System.getProperty("EX-" + key);
        if (expDate == null) {
            return true;
        }

        // decode the stored expiry date
        try {
            // Any exception from the translation counts as expired.
            expDate = PatternTranslator.translate(expDate);
        } catch (Exception e) {
            return true;
        }

        // The decoded value must begin with "202"; anything else counts as expired.
        if (!(expDate.charAt(0) == '2'
              && expDate.charAt(1) == '0'
              && expDate.charAt(2) == '2')) {
            return true;
        }

        // finally, we do a string comparison on the date, and return the result
        String now = ZonedDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.BASIC_ISO_DATE);
        // compareTo is lexicographic, so expDate must use the same yyyyMMdd layout. From the
        // expiry day on, the result is expired.
        boolean isExpired = now.compareTo(expDate) >= 0;

        return isExpired;
    }
}
