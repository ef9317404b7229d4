/*
 * Declares the license queries the plugin relies on, so lifecycle code depends on this contract
 * rather than on the marketplace-backed implementation. getLicenseStatus pairs a reason with a
 * message key, while getLicenseReason returns only the reason.
 */
package com.normevio.lockpoint.licensing;

import com.normevio.lockpoint.LicenseMessage;

import java.util.Locale;

/**
 * The plugin's own license manager interface
 */
public interface SimpleLicenseManager {

	LicenseManagerReason getLicenseReason(final Locale locale, final boolean checkTimeBomb);
	LicenseMessage getLicenseStatus(final Locale locale,final boolean checkTimeBomb);
	boolean licenseIsValid();
	boolean isDevelopmentLicense();
	boolean isNoncommercialLicense();
	LicenseManagerReason systemLicenseUpdated();
	void checkForLicenseExpiration(final Boolean checkTimeBomb);
	boolean hasLicense();

}
