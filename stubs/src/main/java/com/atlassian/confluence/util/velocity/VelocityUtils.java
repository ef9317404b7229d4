/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.util.velocity;

import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

/** Holds the host's one Velocity engine: templates from the class path, cached in ConfluenceVelocityResourceCache. */
public final class VelocityUtils {
    private static VelocityEngine engine;

    private VelocityUtils() {
    }

    /** The engine, made and initialised on first use. */
    public static synchronized VelocityEngine getVelocityEngine() throws Exception {
        if (engine == null) {
            VelocityEngine created = new VelocityEngine();
            created.setProperty(RuntimeConstants.RESOURCE_LOADER, "class");
            created.setProperty("class.resource.loader.class", ClasspathResourceLoader.class.getName());
            created.setProperty("class.resource.loader.cache", "true");
            created.setProperty(RuntimeConstants.RESOURCE_MANAGER_CACHE_CLASS, ConfluenceVelocityResourceCache.class.getName());
            created.init();
            engine = created;
        }
        return engine;
    }
}
