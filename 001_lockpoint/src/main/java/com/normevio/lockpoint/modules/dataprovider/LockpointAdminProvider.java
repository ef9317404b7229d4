package com.normevio.lockpoint.modules.dataprovider;

import com.atlassian.json.marshal.Jsonable;
import com.atlassian.webresource.api.data.WebResourceDataProvider;
import com.normevio.lockpoint.PluginInfo;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Build data provider for Lockpoint.
 */
public class LockpointAdminProvider implements WebResourceDataProvider {
    private static final Logger logger = LoggerFactory.getLogger(LockpointAdminProvider.class);
    private Map<String, String> buildInfo = new HashMap<>();

    /**
     * Build info is gathered once here, and get() serialises the same map on every call.
     */
    public LockpointAdminProvider() {

        Properties props = new Properties();
        // A missing resource or a read failure is only logged. The provider still builds, and
        // buildNumber and buildDate are null.
        try (InputStream is = LockpointAdminProvider.class.getClassLoader().getResourceAsStream("git.properties")) {
            if (is == null) {
                logger.error("Could not find git.properties");
            } else {
                props.load(is);
            }
        } catch (IOException e) {
            logger.error("Could not find git.properties", e);
        }

        // The abbreviated Git hash of the last commit of the build.
        buildInfo.put("buildNumber", props.getProperty("git.commit.id.abbrev"));

        // The time of the last commit of the build.
        buildInfo.put("buildDate", props.getProperty("git.commit.time"));

        // The Lockpoint build version
        buildInfo.put("buildVersion", PluginInfo.getVersion());

        // The environment the plugin runs in.
        buildInfo.put("environment", "server");
    }

    @Override
    public Jsonable get() {
        return (writer) -> new Gson().toJson(buildInfo, Map.class, new PrintWriter(writer));
    }
}
