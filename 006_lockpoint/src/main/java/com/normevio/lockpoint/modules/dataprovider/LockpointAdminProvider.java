/*
 * Builds the admin panel's web-resource data once, at construction: the abbreviated commit id from
 * git.properties on the classpath, the build time as an ISO-8601 instant truncated to whole
 * seconds, the build version, and a fixed environment value of server.
 */
package com.normevio.lockpoint.modules.dataprovider;

import com.normevio.lockpoint.BuildInfo;

import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Injects build metadata into the web-resource context, for use by the Lockpoint admin panel.
 */
public class LockpointAdminProvider extends JsonableDataProvider {
    private static final Logger logger = LoggerFactory.getLogger(LockpointAdminProvider.class);

    public LockpointAdminProvider() {
        Properties p = new Properties();
        try (InputStream inputStream = LockpointAdminProvider.class.getClassLoader().getResourceAsStream("git.properties")) {
            p.load(inputStream);
        } catch (IOException e) {
            // Logged only; the empty Properties leaves buildNumber set to null while the other
            // values are still filled.
            logger.error("Could not find git.properties", e);
        }


        set("buildNumber", p.getProperty("git.commit.id.abbrev"));
        set("buildDate", Instant.ofEpochSecond(BuildInfo.getBuildTimeMillis() / 1000L).toString());
        set("buildVersion", BuildInfo.getVersion());
        set("environment", "server");
    }
}
