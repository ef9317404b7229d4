package com.normevio.lockpoint.velocity.srl;

import com.atlassian.confluence.util.velocity.ConfluenceVelocityResourceCache;
import com.normevio.lockpoint.VelocityCacheHelper;

import org.apache.velocity.runtime.resource.Resource;
import org.apache.velocity.runtime.resource.loader.StringResourceLoader;
import org.apache.velocity.runtime.resource.util.StringResourceRepository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class StringResourceLoaderRemapper {
    private static final Logger logger = LoggerFactory.getLogger(StringResourceLoaderRemapper.class);

    /**
     * Return true after this loader has installed.
     */
    public boolean isVelocityInitialized() {
        // A non-null default repository means some StringResourceLoader has been initialized with
        // it.
        final StringResourceRepository repo =
                StringResourceLoader.getRepository(StringResourceLoader.REPOSITORY_NAME_DEFAULT);
        return repo != null;
    }

    /**
     * Store the given content under both the rooted and the unrooted template name
     * and evict stale cache entries for the template.
     */
    public void overrideResource(String templateName, String content) {
        // When there is no repository, the call is logged and nothing is stored or evicted.
        final StringResourceRepository repo = StringResourceLoader.getRepository();
        if (repo == null) {
            logger.error("Error OR resource {} because repo was null", templateName);
            return;
        }

        // Both forms are stored so a lookup with or without a leading slash finds the override,
        // e.g. "a.vm" becomes "/a.vm" and "a.vm".
        String rootedTemplateName = toRootedPath(templateName);
        String unrootedTemplateName = toUnrootedPath(templateName);

        // ISO-8859-1 matches the charset TemplateReplacer uses to read the original template.
        repo.putStringResource(rootedTemplateName, content, "ISO-8859-1");
        repo.putStringResource(unrootedTemplateName, content, "ISO-8859-1");

        // Evict the template from the ConfluenceVelocityResourceCache if a cached
        // entry was not loaded by the string resource loader.
        boolean removeFromCache = false;
        ConfluenceVelocityResourceCache cache = ConfluenceVelocityResourceCache.getInstance();
        // Both name forms are looked up under the same "1"-prefixed key.
        Resource rootedResource = cache.get("1" + rootedTemplateName);
        Resource unrootedResource = cache.get("1" + unrootedTemplateName);
        boolean rootedFromStringLoader = rootedResource != null && rootedResource.getResourceLoader().getClass().getName().equals(StringResourceLoader.class.getName());
        boolean unrootedFromStringLoader = unrootedResource != null && unrootedResource.getResourceLoader().getClass().getName().equals(StringResourceLoader.class.getName());
        // Eviction happens only when a cached entry came from another loader. Absent entries, or
        // entries already from a StringResourceLoader, are left alone.
        if (rootedResource != null && !rootedFromStringLoader || unrootedResource != null && !unrootedFromStringLoader) {
            removeFromCache = true;
        }
        if (removeFromCache) {
            VelocityCacheHelper.removeFromCache(templateName);
        }
    }

    /**
     * Remove the stored override for the given template name.
     */
    public void removeOverride(String templateName) {
        final StringResourceRepository repo = StringResourceLoader.getRepository();
        if (repo == null) {
            logger.error("Error RR resource {} because repo was null", templateName);
            return;
        }
        String rootedTemplateName = toRootedPath(templateName);
        String unrootedTemplateName = toUnrootedPath(templateName);
        // Unlike overrideResource, eviction here is unconditional.
        repo.removeStringResource(rootedTemplateName);
        repo.removeStringResource(unrootedTemplateName);

        // Evict the template from the ConfluenceVelocityResourceCache.
        VelocityCacheHelper.removeFromCache(templateName);
    }

    /**
     * Prefixes one slash when missing, e.g. "a.vm" becomes "/a.vm", and "" becomes "/".
     */
    private static String toRootedPath(final String str) {
        if (str.startsWith("/")) {
            return str;
        }
        return "/" + str;
    }

    /**
     * Strips only one slash, e.g. "//a.vm" becomes "/a.vm".
     */
    private static String toUnrootedPath(final String str) {
        if (str.startsWith("/")) {
            return str.substring(1);
        }
        return str;
    }
}
