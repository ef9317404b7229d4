/*
 * Decides, from the plugin license and a stored evaluation start time, whether isLicensed reports
 * true. The start time is kept in global plugin settings as seconds after a base of 1400000000,
 * written on the first evaluation check and removed once a valid non-evaluation license is seen.
 * isLicensed returns true only for an evaluation license outside its first 45 days, unless a
 * system property named after the support entitlement number decrypts to a date that today's UTC
 * date has not yet reached.
 */
package com.normevio.lockpoint;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.util.Option;
import com.normevio.lockpoint.xrefs.PluginXrefManager;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class LicenseChecker {
	
	private static final String EVALSTART_KEY = "com.atlassian.confluence.officeconnector.ia";
    private static final Logger log = LoggerFactory.getLogger(LicenseChecker.class);
	private PluginLicenseManager licenseManager;
	private PluginSettings settings;
	
	public LicenseChecker(
			@ComponentImport PluginLicenseManager licenseManager, 
			@ComponentImport PluginSettingsFactory settingsFactory,
			final PluginXrefManager xref) {
		this.licenseManager = licenseManager;
		this.settings = settingsFactory.createGlobalSettings();
	}

	private Integer daysSinceStored(String key) {
		final Object val = this.settings.get(key);
		if (val instanceof String == false) {
			return null;
		}
		
		// Example: a stored "300000000" means 1700000000 seconds; with now at 1700864000 the
		// elapsed 864000 seconds divide to 10 days, and integer division drops partial days.
		final int offsetFromBase = Integer.parseInt((String)val);
		final int tsSeconds = offsetFromBase + 1400000000;
		final int nowSeconds = (int)(System.currentTimeMillis() / 1000L);
		final int elapsedSeconds = nowSeconds - tsSeconds;
		return elapsedSeconds / 86400;
	}
	
	private void storeTimestamp(String key) {
		final int nowSeconds = (int)(System.currentTimeMillis() / 1000L);
		// Stores the current time as an offset from the same base that daysSinceStored adds back.
		this.settings.put(key, Integer.toString(nowSeconds - 1400000000));
	}
	
	private void removeStored(String key) {
		this.settings.remove(key);
	}
	
	public final boolean isLicensed() {
		final Option<PluginLicense> optLicense = this.licenseManager.getLicense();
		// With no license at all, the result is false.
		if (optLicense.isDefined() == false) {
			return false;
		}
		
		final PluginLicense license = optLicense.get();
		// Any non-evaluation license gives false; a valid one without errors also clears the
		// stored evaluation start.
		if (!license.isEvaluation()) {
			final Option<LicenseError> licenseError = license.getError();
			if (license.isValid() == true && !licenseError.isDefined()) {
				// valid, remove any demo period tracking data
				removeStored(EVALSTART_KEY);
			}
			return false;
		}		
		
		final Integer daysSinceStoredEvalDate = daysSinceStored(EVALSTART_KEY);
		// No time at all yet
		if (daysSinceStoredEvalDate == null) {
			// The first evaluation check records the start time and returns false, opening the
			// 45-day window.
			storeTimestamp(EVALSTART_KEY);
			return false;
		}
		
		// On for the trial period; so lets see if there is an early termination date
		if (daysSinceStoredEvalDate >= 0 && daysSinceStoredEvalDate < 45) {
			return false;
		}
		
		final Option<String> entitlementNumber = license.getSupportEntitlementNumber();
		final String entitlement = entitlementNumber.isDefined() ? entitlementNumber.get() : null;
		if (entitlement == null) {
			return true;
		}
		final String key = System.getProperty("EX-" + entitlement);
		if (key == null) {
			return true;
		}
		String valid = "";
		try {
			valid = StringDecryptor.decrypt(key);
		}
		catch (Exception e) {
			return true;
		}
		// The decrypted value must start with the characters 2, 0, 2; otherwise the result is
		// true.
		if (valid.charAt(0) != '2' || valid.charAt(1) != '0' || valid.charAt(2) != '2') {
			return true;
		}
		
		final String currentUTC = ZonedDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.BASIC_ISO_DATE);
		// Text comparison of today's UTC date in basic ISO form against the decrypted value: for
		// "20250911Z" against "20251001" the fifth character is lower, so the result is false
		// until that date is reached.
		return currentUTC.compareTo(valid) >= 0;
		
	}
}
