/*
 * Adapts the UPM plugin license to the SimpleLicenseManager interface. Each method asks
 * PluginLicenseManager for the license again rather than caching it. Validity is decided only in
 * getLicenseStatus, and the reason and boolean checks are built on top of it.
 */
package com.normevio.lockpoint.licensing;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseType;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.normevio.lockpoint.LicenseMessage;

import java.util.Locale;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component
public class MarketplaceLicenseManager implements SimpleLicenseManager {
    private PluginLicenseManager pluginLicenseManager;

    @Inject
    public MarketplaceLicenseManager(@ComponentImport PluginLicenseManager pluginLicenseManager) {
        this.pluginLicenseManager = pluginLicenseManager;
    }

    @Override
    public void checkForLicenseExpiration(Boolean flag) {
    }

    @Override
    public LicenseMessage getLicenseStatus(Locale locale, boolean b) {
        // A license counts as valid only when one is present and it reports no error. An absent
        // license and a license with an error both end up as ALMR_INVALID_MARKETPLACE.
        Option<PluginLicense> license = pluginLicenseManager.getLicense();
        boolean valid = false;
        if (license.isDefined()) {
            PluginLicense pluginLicense = license.get();
            if (!pluginLicense.getError().isDefined()) {
                valid = true;
            }
        }

        if(valid) {
            // The OK result carries an empty message key and null arguments, so callers should
            // only format the message when the reason is not ALMR_OK.
            return new LicenseMessage(LicenseManagerReason.ALMR_OK, "", null);
        } else {
            return new LicenseMessage(LicenseManagerReason.ALMR_INVALID_MARKETPLACE, "com.obrono.plugins.licensing.status.invalid",null);
        }
    }

    @Override
    public LicenseManagerReason getLicenseReason(Locale locale, boolean b) {
        // The locale and flag are passed through, but getLicenseStatus reads neither, so the
        // result depends only on the current license.
        return getLicenseStatus(locale, b).getReason();
    }

    @Override
    public boolean licenseIsValid() {
        if(getLicenseReason(Locale.getDefault(), false) == LicenseManagerReason.ALMR_OK) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isDevelopmentLicense() {
        Option<PluginLicense> license = pluginLicenseManager.getLicense();
        if(!license.isDefined()) {
            return false;
        }

        // With no license installed this returns false rather than failing on get().
        return (license.get().getLicenseType() == LicenseType.DEVELOPER) ? true : false;

    }

    @Override
    public boolean isNoncommercialLicense() {
        Option<PluginLicense> license = pluginLicenseManager.getLicense();
        if(!license.isDefined()) {
            return false;
        }
        // Only COMMUNITY, NON_PROFIT and OPEN_SOURCE count here, so DEVELOPER and other types give
        // false.
        return (license.get().getLicenseType() == LicenseType.COMMUNITY || license.get().getLicenseType() == LicenseType.NON_PROFIT || license.get().getLicenseType() == LicenseType.OPEN_SOURCE) ? true : false;
    }

    @Override
    public LicenseManagerReason systemLicenseUpdated() {
        // The license is re-read at call time, so the result reflects the license just installed.
        return getLicenseReason(Locale.getDefault(), true);
    }

    @Override
    public boolean hasLicense() {
        // This is true even for a license that has an error, so hasLicense can be true while
        // licenseIsValid is false.
        return pluginLicenseManager.getLicense().isDefined();
    }
}
