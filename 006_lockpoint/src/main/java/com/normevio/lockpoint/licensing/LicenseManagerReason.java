/*
 * Enumerates the reason codes a license check can produce, and each constant stores a string equal
 * to its own name. Callers in the license manager and startup code compare results against ALMR_OK
 * alone, so every other constant is treated as a failed license.
 */
package com.normevio.lockpoint.licensing;

/**
 * Codes returned from getLicenseReason()
 */
public enum LicenseManagerReason {

	ALMR_OK("ALMR_OK"),
	ALMR_NO_LICENSE("ALMR_NO_LICENSE"),
	ALMR_HARD_STOP_EXPIRED("ALMR_HARD_STOP_EXPIRED"),
	ALMR_LICENSE_TOO_SMALL("ALMR_LICENSE_TOO_SMALL"),
	ALMR_SERVER_ID_MISMATCH("ALMR_SERVER_ID_MISMATCH"),
	ALMR_CLUSTER_SIZE_TOO_SMALL("ALMR_CLUSTER_SIZE_TOO_SMALL"),
	ALMR_LICENSE_REVOKED("ALMR_LICENSE_REVOKED"),
	ALMR_PLUGIN_EXPIRED("ALMR_PLUGIN_EXPIRED"),
	ALMR_INVALID_KEY("ALMR_INVALID_KEY"),
	ALMR_TRIAL_LICENSE_EXPIRED("ALMR_TRIAL_LICENSE_EXPIRED"),
	ALMR_LICENSE_TYPE_MISMATCH("ALMR_LICENSE_TYPE_MISMATCH"),
	ALMR_BUILD_EXCEEDS_SUPPORT_DATE("ALMR_BUILD_EXCEEDS_SUPPORT_DATE"),
	ALMR_NEED_ENTERPRISE_LICENSE("ALMR_NEED_ENTERPRISE_LICENSE"),
	ALMR_INVALID_MARKETPLACE("ALMR_INVALID_MARKETPLACE");

	private String reasonCode;
	LicenseManagerReason(String reason) { reasonCode = reason; }

}
