/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.host;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

/** UPM as it is with no licence installed for the plug-in; the host has no way to install one. */
public class UnlicensedPluginLicenseManager implements PluginLicenseManager {
    @Override
    public Option<PluginLicense> getLicense() {
        return Option.none();
    }
}
