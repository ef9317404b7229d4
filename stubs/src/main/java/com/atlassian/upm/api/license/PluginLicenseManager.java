/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

/** UPM's view of the licence installed for the calling plug-in. */
public interface PluginLicenseManager {
    /** none() when no licence is installed. */
    Option<PluginLicense> getLicense();
}
