package com.normevio.lockpoint;

import com.atlassian.confluence.util.velocity.ConfluenceVelocityResourceCache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VelocityCacheHelper {
    private static final Logger logger = LoggerFactory.getLogger(VelocityCacheHelper.class);

    /**
     * Removes a single entry from the Velocity template cache.
     *
     * @param templateName the name of the template to remove from the cache
     */
    public static void removeFromCache(final String templateName){
        ConfluenceVelocityResourceCache.removeFromCaches(templateName);
    }

    /**
     * Clears the entire velocity template cache.
     *
     * @param fromWhere (optional) reason that the cache is cleared.  for debugging only
     */
    public static void clearCache(final String fromWhere) {
        // Logs first, so the caller is recorded even when no cache instance exists.
        logger.debug("CA on {}", fromWhere);
        final ConfluenceVelocityResourceCache cache;
        // With no instance there is nothing to clear, and the call returns quietly.
        if ((cache = ConfluenceVelocityResourceCache.getInstance()) != null) {
            cache.clear();
        }
    }
}
