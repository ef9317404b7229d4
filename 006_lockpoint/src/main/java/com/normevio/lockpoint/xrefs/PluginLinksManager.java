package com.normevio.lockpoint.xrefs;

import com.normevio.confluencedelegator.api.PluginPortal;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * <p>
 * Maintains a list of Confluence links that should be hidden in the UI because
 * another plugin has been enabled or disabled.
 * </p>
 * <p>
 * Module keys are resolved to link class names; the set is replaced by a
 * modified copy on every update so readers always see a consistent set.
 * </p>
 *
 */
@Component
public class PluginLinksManager {

    private static final Logger log = LoggerFactory.getLogger(PluginLinksManager.class);

    private final PluginPortal pluginPortal;

    /**
     * Never modified in place. updateLinks replaces it with a changed copy.
     */
    private volatile Set<String> linksToHide = new HashSet<>();

    @Inject
    public PluginLinksManager(final PluginPortal pluginPortal) {

        this.pluginPortal = pluginPortal;

    }

    /**
     * <p>
     * Remove the specified plugin link module from the set of links that should be
     * hidden, such that it will
     * be seen again.
     * </p>
     *
     * @param moduleKey Plugin module key for the Confluence plugin
     */
    public void reenablePluginLink(String moduleKey) {
        updateLinks(moduleKey, false);
    }

    /**
     * <p>
     * Add the specified plugin link module to the set of links that should be
     * hidden, such that it will not
     * be seen.
     * </p>
     *
     * @param moduleKey Plugin module key for the Confluence plugin
     */
    public void hidePluginLink(String moduleKey) {
        updateLinks(moduleKey, true);
    }

    /**
     * <p>
     * Updates the list of plugin links that should be hidden upon rendering in a
     * thread-safe manner.
     * </p>
     *
     * @param moduleKey Plugin module key for the Confluence plugin
     * @param hide      If true, link should be hidden. If false, it should not.
     */
    private synchronized void updateLinks(String moduleKey, boolean hide) {
        // A module key with no link class is ignored, whether it is being hidden or re-enabled.
        String linkToHide = pluginPortal.getClassForPluginModule(moduleKey);
        if (linkToHide == null) {
            return;
        }
        // Changes go to a copy that then replaces the field, so a set already returned by
        // getLinksToHide is not altered.
        Set<String> linksCopy = new HashSet<>(linksToHide);
        if (hide) {
            linksCopy.add(linkToHide);
        } else {
            linksCopy.remove(linkToHide);
        }
        linksToHide = linksCopy;
    }

    /**
     * <p>
     * Returns the links that should be hidden.
     * </p>
     *
     * @return Set of link class names
     */
    public Set<String> getLinksToHide() {
        // Returns the current set itself, not a copy. Callers must not modify it, because the next
        // update copies it.
        return linksToHide;
    }
}
