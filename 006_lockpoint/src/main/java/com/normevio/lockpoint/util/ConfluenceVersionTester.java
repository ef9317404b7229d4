/*
 * Spring component that compares the running host application version, as reported by SAL
 * ApplicationProperties, against a given version string through VersionComparator.
 */
package com.normevio.lockpoint.util;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.normevio.lockpoint.VersionComparator;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component
public class ConfluenceVersionTester {
    private ApplicationProperties applicationProperties;

    @Inject
    public ConfluenceVersionTester(@ComponentImport ApplicationProperties applicationProperties) {
        this.applicationProperties = applicationProperties;
    }

    /**
     * Passes the running version first and the argument second, so the result is true when the
     * host is at or above the given version.
     */
    public boolean isGreaterOrEqualTo(String version) {
        return VersionComparator.isGreaterOrEqual(applicationProperties.getVersion(), version);
    }
}
