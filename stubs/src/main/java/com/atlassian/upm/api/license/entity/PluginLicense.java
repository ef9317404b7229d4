/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

/** A licence installed for a plug-in, as UPM reports it. */
public interface PluginLicense {
    boolean isValid();

    boolean isEvaluation();

    /** none() when the licence has no error. */
    Option<LicenseError> getError();

    LicenseType getLicenseType();

    Option<String> getSupportEntitlementNumber();
}
