/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.host;

import com.atlassian.plugin.Plugin;
import com.atlassian.pocketknife.api.lifecycle.modules.DynamicModuleDescriptorFactory;
import com.atlassian.pocketknife.api.lifecycle.modules.LoaderConfiguration;
import com.atlassian.pocketknife.api.lifecycle.modules.ModuleRegistrationHandle;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the extra module XML files from the plug-in and keeps the complete keys of the modules they declare
 * (each top-level element with a key) as registered, until their handle is unregistered. A missing file
 * declares nothing.
 */
public class XmlDynamicModuleDescriptorFactory implements DynamicModuleDescriptorFactory {
    private static final Logger log = LoggerFactory.getLogger(XmlDynamicModuleDescriptorFactory.class);

    private final Set<String> registered = ConcurrentHashMap.newKeySet();

    @Override
    public ModuleRegistrationHandle loadModules(LoaderConfiguration configuration) {
        Plugin plugin = configuration.getPlugin();
        List<String> loaded = new ArrayList<>();
        for (String path : configuration.getPathsToAuxAtlassianPluginXMLs()) {
            loaded.addAll(moduleKeys(plugin, path));
        }
        registered.addAll(loaded);
        log.debug("Registered modules {}", loaded);
        return () -> registered.removeAll(loaded);
    }

    /** The complete keys of the modules now registered. */
    public Set<String> getRegisteredModuleKeys() {
        return Set.copyOf(registered);
    }

    private static List<String> moduleKeys(Plugin plugin, String path) {
        List<String> keys = new ArrayList<>();
        try (InputStream xml = plugin.getResourceAsStream(path)) {
            if (xml == null) {
                log.debug("No module file {} in {}", path, plugin.getKey());
                return keys;
            }
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml)
                    .getDocumentElement().getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                if (node instanceof Element && !((Element) node).getAttribute("key").isEmpty()) {
                    keys.add(plugin.getKey() + ":" + ((Element) node).getAttribute("key"));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read module file " + path, e);
        }
        return keys;
    }
}
