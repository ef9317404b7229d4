package com.normevio.lockpoint;

import com.atlassian.confluence.host.ConfluenceHost;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.LicenseType;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import java.util.Map;

/** Test code only: UPM's licence manager into which a test puts a paid licence, or takes it away. */
public class PaidLicenseManager implements PluginLicenseManager {
    private volatile boolean paid;

    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    /** A started Confluence whose licence manager is this one. */
    public ConfluenceHost startHost() throws Exception {
        ConfluenceHost host = new ConfluenceHost(Map.of(PluginLicenseManager.class, this));
        host.start(0);
        return host;
    }

    /** A started Confluence with a paid licence. */
    public static ConfluenceHost startPaidHost() throws Exception {
        PaidLicenseManager licences = new PaidLicenseManager();
        licences.setPaid(true);
        return licences.startHost();
    }

    @Override
    public Option<PluginLicense> getLicense() {
        if (!paid) {
            return Option.none();
        }
        return Option.some(new PluginLicense() {
            @Override
            public boolean isValid() {
                return true;
            }

            @Override
            public boolean isEvaluation() {
                return false;
            }

            @Override
            public Option<LicenseError> getError() {
                return Option.none();
            }

            @Override
            public LicenseType getLicenseType() {
                return null;
            }

            @Override
            public Option<String> getSupportEntitlementNumber() {
                return Option.none();
            }
        });
    }
}
