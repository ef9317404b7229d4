/*
 * Supplies a web resource with build information as JSON. The constructor reads the bundled
 * git.properties once. It copies the abbreviated commit id and commit time into a map, along with
 * the plugin version and a fixed environment value. Each call to get returns a Jsonable that
 * serializes that same map with Gson when it is written.
 */
package com.normevio.lockpoint.modules.dataprovider;

import com.atlassian.json.marshal.Jsonable;
import com.atlassian.webresource.api.data.WebResourceDataProvider;
import com.normevio.lockpoint.VersionInfo;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a web resource provider, it provides a map of build information on Lockpoint.
 */
public class LockpointAdminProvider implements WebResourceDataProvider
{
    private final static Logger logger = LoggerFactory.getLogger(LockpointAdminProvider.class);
    /**
     * Filled only in the constructor, with the keys buildNumber, buildDate, buildVersion and
     * environment.
     */
    private Map<String, String> buildInfo = new HashMap<>();

    public LockpointAdminProvider()
    {
        // Get the results produced in the last build
        Properties prop = new Properties();
        try (InputStream stream = LockpointAdminProvider.class.getClassLoader().getResourceAsStream("git.properties"))
        {
            prop.load(stream);
        } catch (IOException e)
        {
            logger.error("Could not find git.properties", e);
        }
        // If loading failed, the Properties stay empty and these two lookups give null, while the
        // version and environment entries are still set.
        buildInfo.put("buildNumber", prop.getProperty("git.commit.id.abbrev"));
        buildInfo.put("buildDate", prop.getProperty("git.commit.time"));
        buildInfo.put("buildVersion", VersionInfo.getVersion());
        buildInfo.put("environment", "server");
    }


    @Override
    public Jsonable get()
    {
        return new Jsonable()
        {
            @Override
            public void write(Writer writer) throws IOException
            {
                final Gson gson = new Gson();
                gson.toJson(buildInfo, Map.class, new PrintWriter(writer));
            }
        };
    }

}
