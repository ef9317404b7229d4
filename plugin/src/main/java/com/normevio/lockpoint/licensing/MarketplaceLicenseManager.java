/*
 * Answers the plugin's license questions from the license held by the plugin license manager and,
 * for validity, from an evaluation-expiry checker. getLicenseStatus alone makes the
 * valid-or-invalid decision. getLicenseReason, licenseIsValid and systemLicenseUpdated all derive
 * from it, so changing its rules changes all three. The license-type queries read the license
 * directly and return false when none is installed.
 */
package com.normevio.lockpoint.licensing;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.LicenseType;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.normevio.lockpoint.LicenseMessage;
import com.normevio.lockpoint.EvaluationLicenseChecker;

import java.util.Locale;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

/**
 * LicenseManager implementation for the Marketplace
 */
@Component
public class MarketplaceLicenseManager implements SimpleLicenseManager {

	private PluginLicenseManager pluginLicenseManager;
	private EvaluationLicenseChecker marketplaceChecker;

	@Inject
	public MarketplaceLicenseManager(
			@ComponentImport PluginLicenseManager pluginLicenseManager,
			EvaluationLicenseChecker marketplaceChecker) {
		this.pluginLicenseManager = pluginLicenseManager;
		this.marketplaceChecker = marketplaceChecker;
	}

	@Override
	public LicenseMessage getLicenseStatus(Locale locale, boolean checkTimeBomb) {
		// Valid only when UPM holds a license, that license reports no error, and the marketplace
		// checker finds no expired evaluation. The checker is consulted only if the first two conditions
		// pass. Any other case yields ALMR_INVALID_MARKETPLACE.
		Option<PluginLicense> license = pluginLicenseManager.getLicense();
		boolean isValid = false;
		if (license.isDefined()) {
			PluginLicense pluginLicense = license.get();
			Option<LicenseError> error = pluginLicense.getError();
			if (!error.isDefined()) {
				isValid = !marketplaceChecker.isLicenseExpired();
			}
		}

		if (isValid) {
			// The empty message key marks success; StartupAndShutdown reads the message only when
			// the reason is not ALMR_OK.
			return new LicenseMessage(LicenseManagerReason.ALMR_OK, "");
		} else {
			// Neither locale nor checkTimeBomb affects the outcome, so every failure maps to this
			// one reason and message key.
			return new LicenseMessage(LicenseManagerReason.ALMR_INVALID_MARKETPLACE,
					"com.obrono.plugins.licensing.status.invalid");
		}
	}

	@Override
	public LicenseManagerReason getLicenseReason(Locale locale, boolean checkTimeBomb) {
		return getLicenseStatus(locale, checkTimeBomb).getReason();
	}

	@Override
	public boolean licenseIsValid() {
		// True only for ALMR_OK; getLicenseStatus never produces any reason other than ALMR_OK or
		// ALMR_INVALID_MARKETPLACE.
		if (getLicenseReason(Locale.getDefault(), false) == LicenseManagerReason.ALMR_OK) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean isDevelopmentLicense() {
		Option<PluginLicense> license = pluginLicenseManager.getLicense();
		if (!license.isDefined()) {
			return false;
		}
		PluginLicense pluginLicense = license.get();
		// Only the DEVELOPER type counts; every other type yields false.
		if (pluginLicense.getLicenseType() == LicenseType.DEVELOPER) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean isNoncommercialLicense() {
		Option<PluginLicense> license = pluginLicenseManager.getLicense();
		if (!license.isDefined()) {
			return false;
		}
		PluginLicense pluginLicense = license.get();
		// COMMUNITY, NON_PROFIT and OPEN_SOURCE count as noncommercial; any other type, including
		// DEVELOPER, yields false.
		if (pluginLicense.getLicenseType() == LicenseType.COMMUNITY ||
			pluginLicense.getLicenseType() == LicenseType.NON_PROFIT ||
			pluginLicense.getLicenseType() == LicenseType.OPEN_SOURCE) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public LicenseManagerReason systemLicenseUpdated() {
		// StartupAndShutdown.onLicenseChanged uses this reason to choose between running final
		// initialization and disabling functions.
		return getLicenseReason(Locale.getDefault(), true);
	}

	@Override
	public void checkForLicenseExpiration(Boolean bool) {

	}

	@Override
	public boolean hasLicense() {
		// True whenever a license is installed, even one that carries an error or whose evaluation
		// has expired, unlike licenseIsValid.
		return pluginLicenseManager.getLicense().isDefined();
	}
}
