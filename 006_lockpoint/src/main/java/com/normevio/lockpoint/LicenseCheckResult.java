/*
 * Immutable pairing of a license-manager reason with a message, both set once by the constructor
 * and read through getters.
 */
package com.normevio.lockpoint;

import com.normevio.lockpoint.licensing.LicenseManagerReason;

public class LicenseCheckResult {
	private LicenseManagerReason reason;
	private String message;
	
	public LicenseCheckResult(final LicenseManagerReason reason, final String message) {
		this.reason = reason;
		this.message = message;
	}
	
	public final LicenseManagerReason getReason() {
		return this.reason;
	}
	
	public final String getMessage() {
		return this.message;
	}
}
