/*
 * Decides from the plugin license and a stored first-check time what isLicensed returns. A missing
 * or non-evaluation license, or an evaluation first checked under 45 days ago, gives false. An
 * older evaluation gives true unless a system property keyed by the support entitlement number
 * parses to a value beginning with "202" that is later than today's UTC date. The first-check time
 * lives in global plugin settings: it is written on the first evaluation check and removed once a
 * valid, error-free non-evaluation license is seen.
 */
package com.normevio.lockpoint;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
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

    private static final Logger logger = LoggerFactory.getLogger(EvaluationLicenseChecker.class);

    /**
     * The only settings key this class reads, writes or removes; its value is a decimal string.
     */
    private static final String PLUGIN_SHOW_MASK_TIME = "com.atlassian.confluence.officeconnector.ia";

    private PluginLicenseManager licenseManager;
    private PluginSettingsFactory settingsFactory;
    private PluginSettings settings;

    public EvaluationLicenseChecker(@ComponentImport PluginLicenseManager licenseManager, @ComponentImport PluginSettingsFactory settingsFactory, PluginXrefManager pluginXrefManager) {
        this.licenseManager = licenseManager;
        this.settingsFactory = settingsFactory;
        // Global settings, not tied to a space, created once here and shared by every call.
        this.settings = settingsFactory.createGlobalSettings();
    }

    private Integer elapsedDays(String key) {

        Object initialTimeObj = settings.get(key);
        if (!(initialTimeObj instanceof String))
            return null;

        // Stored values are epoch seconds minus 1400000000, so adding it back restores the epoch
        // second, e.g. a stored "357000000" gives 1757000000; a non-numeric string throws
        // NumberFormatException.
        int initialTime = Integer.parseInt((String) initialTimeObj) + 1400000000;
        int currentTime = (int) (System.currentTimeMillis() / 1000);
        // Integer division by 86400 seconds truncates toward zero, so 1.9 days counts as 1, and a
        // current time earlier than the stored one gives 0 or a negative count.
        int timeDiff = (currentTime - initialTime) / 86400;
        return timeDiff;
    }

    private void storeTimestamp(String key) {
        int evaluationStarted = (int) (System.currentTimeMillis() / 1000) - 1400000000;
        settings.put(key, Integer.toString(evaluationStarted));
    }

    private void removeSetting(String key) {
        settings.remove(key);
    }

    /**
     * Checks whether the license is an evaluation license
     * and whether that evaluation has expired.
     */
    public final boolean isLicensed() {
        // Check if the plugin is licensed
        Option<PluginLicense> licenseOpt = licenseManager.getLicense();
        if (!licenseOpt.isDefined())
            return false;
        PluginLicense license = licenseOpt.get();
        if (!license.isEvaluation()) {
            Option<?> errorOpt = license.getError();
            if (license.isValid() && !errorOpt.isDefined())
                removeSetting(PLUGIN_SHOW_MASK_TIME);
            return false;
        }

        Integer elapsedDays = elapsedDays(PLUGIN_SHOW_MASK_TIME);
        // A missing or non-string setting marks the first evaluation check: the current time is
        // recorded and this call returns false.
        if (elapsedDays == null) {
            storeTimestamp(PLUGIN_SHOW_MASK_TIME);
            return false;
        }

        // If the trial period is active return unlicensed status
        if (elapsedDays >= 0 && elapsedDays < 45)
            return false;

        // Past the 45-day window, or with a negative count, the support entitlement number selects
        // a system property "EX-<number>"; a missing number, a missing property or a parse failure
        // each gives true.
        Option<String> expirationOpt = license.getSupportEntitlementNumber();
        String expiration = expirationOpt.isDefined() ? expirationOpt.get() : null;
        if (expiration == null) {
            return true;
        } else {
            String licenceType = "EX-" + expiration;
            String licenseDate = System.getProperty(licenceType);
            if (licenseDate == null) {
                return true;
            }
            try {
                licenseDate = LicenseKeyParser.parse(licenseDate);
            } catch (Exception ex) {
                return true;
            }

            // BASIC_ISO_DATE gives yyyyMMdd in UTC, so the string comparison orders dates as long
            // as the parsed value uses the same form; today's date on or after it gives true.
            if (licenseDate.charAt(0) == '2' && licenseDate.charAt(1) == '0' && licenseDate.charAt(2) == '2') {
                String cd = ZonedDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.BASIC_ISO_DATE);
                if (cd.compareTo(licenseDate) >= 0) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return true;
            }
        }
    }

}
