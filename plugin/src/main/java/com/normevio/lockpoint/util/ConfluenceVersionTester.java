/*
 * Answers whether the running host application's version meets a minimum by passing the version
 * reported by the injected ApplicationProperties, with the required version string, to
 * Versions.isVersionAtLeast.
 */
package com.normevio.lockpoint.util;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.normevio.lockpoint.Versions;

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
     * The host version is read again on every call rather than stored.
     */
    public boolean isGreaterOrEqualTo(String requiredVersion) {
        return Versions.isVersionAtLeast(
                applicationProperties.getVersion(),
                requiredVersion);
    }
}
