package com.normevio.lockpoint.xrefs;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.web.descriptors.WebItemModuleDescriptor;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Keeps track of the style classes of web items that need to be kept hidden.
 */
@Component
public class PluginLinksManager {

    private static final Logger logger = LoggerFactory.getLogger(PluginLinksManager.class);
    /**
     * Replaced, never mutated. A set already returned by getLinksToHide is not altered by later
     * changes.
     */
    private volatile Set<String> linksToHide = new HashSet<>();

    private final PluginAccessor pluginAccessor;

    @Inject
    public PluginLinksManager(@ComponentImport PluginAccessor pluginAccessor) {
        this.pluginAccessor = pluginAccessor;
    }

    /**
     * Removes the style class of the specified module from the {@link #getLinksToHide()} set.
     *
     * @param moduleKey (should include the module descriptor, e.g. some.plugin:someItem)
     */
    public void reenablePluginLink(String moduleKey) {
        updateLinksToHide(moduleKey, false);
    }

    /**
     * Marks the specified module hidden by adding its style class to the {@link #getLinksToHide()} set.
     *
     * @param moduleKey (should include the module descriptor, e.g. some.plugin:someItem)
     */
    public void hidePluginLink(String moduleKey) {
        updateLinksToHide(moduleKey, true);
    }

    /**
     * Synchronized so two concurrent updates cannot each copy the old set and lose the other's
     * change.
     */
    private synchronized void updateLinksToHide(String moduleKey, boolean hide) {
        /* a new set is built and swapped in on each change */
        ModuleDescriptor<?> pluginModule = pluginAccessor.getPluginModule(moduleKey);
        // An unknown key or a module that is not a web item is ignored without logging.
        if (pluginModule instanceof WebItemModuleDescriptor) {
            WebItemModuleDescriptor webItemModuleDescriptor = (WebItemModuleDescriptor) pluginModule;
            String itemStyleClass = webItemModuleDescriptor.getStyleClass();
            // Items without a style class cannot be hidden by class, so they are skipped.
            if (itemStyleClass == null || itemStyleClass.isEmpty()) {
                return;
            }

            HashSet<String> set = new HashSet<>(linksToHide);
            if (hide) {
                set.add(itemStyleClass);
            } else {
                // Removing by style class re-enables every hidden item that shares this class, not
                // just this module.
                set.remove(itemStyleClass);
            }
            this.linksToHide = set;
        }
    }

    /**
     * @return A set of style classes of web items that have been marked as hidden from the page.
     */
    public Set<String> getLinksToHide() {
        return linksToHide;
    }
}
