/*
 * Two static entry points into Confluence's Velocity resource cache: removeFromCache drops one
 * template path, and clearCache logs the given reason at debug level and then empties the shared
 * cache instance.
 */
package com.normevio.lockpoint;

import com.atlassian.confluence.util.velocity.ConfluenceVelocityResourceCache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VelocityCacheUtils
{
    private static final Logger logger = LoggerFactory.getLogger(VelocityCacheUtils.class);

    /**
     * Clear the given template from the cache.
     */
    public static void removeFromCache( final String templatePath )
    {
        ConfluenceVelocityResourceCache.removeFromCaches(templatePath);
    }

    /**
     * Clear the Velocity Cache.
     */
    public static void clearCache( String reason ) {
        logger.debug("CA on {}",reason);
        ConfluenceVelocityResourceCache confluenceVelocityResourceCache = ConfluenceVelocityResourceCache.getInstance();
        // With no cache instance available the call only logs and clears nothing.
        if ( confluenceVelocityResourceCache != null )
        {
            confluenceVelocityResourceCache.clear();
        }
    }

}
