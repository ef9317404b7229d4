/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.host;

import java.io.InputStream;

/** Another plug-in installed in the host, such as one of the seed data: its key and version; it has no resources. */
public class SeedPlugin extends ClassPathPlugin {
    public SeedPlugin(String key, String version) {
        super(key, version, null);
    }

    @Override
    public InputStream getResourceAsStream(String name) {
        return null;
    }
}
