/*
 * Pairs the reason for a license check outcome with a message, exposing both through getters only.
 */
package com.normevio.lockpoint;

import com.normevio.lockpoint.licensing.LicenseManagerReason;

public class LicenseCheckResult {

    private LicenseManagerReason reason;
    private String message;

    public LicenseCheckResult(LicenseManagerReason reason, String message) {
        this.reason = reason;
        this.message = message;
    }

    public final LicenseManagerReason getReason() { return reason; }
    public final String getMessage() { return message; }
}
