/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.host;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.List;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The modules that the host serves, read from the plug-in's atlassian-plugin.xml. */
public class PluginDescriptor {

    /** A servlet filter module: its class and URL patterns, ordered by weight. */
    public static class FilterModule {
        public final String key;
        public final String className;
        public final int weight;
        public final List<String> urlPatterns = new ArrayList<>();

        FilterModule(String key, String className, int weight) {
            this.key = key;
            this.className = className;
            this.weight = weight;
        }
    }

    /** A web item module: its key, its section and its conditions, all of which must pass. */
    public static class WebItemModule {
        public final String key;
        public final String section;
        public final List<String> conditionClasses = new ArrayList<>();
        /** A Velocity template over the item's context; empty without a link. */
        public final String link;
        /** Empty without a label. */
        public final String labelKey;

        WebItemModule(String key, String section, String link, String labelKey) {
            this.key = key;
            this.section = section;
            this.link = link;
            this.labelKey = labelKey;
        }
    }

    private final String key;
    private final String i18nLocation;
    private final List<FilterModule> filters = new ArrayList<>();
    private final List<String> lifecycleClasses = new ArrayList<>();
    private final List<String> entityClasses = new ArrayList<>();
    private final List<String> aoUpgradeTaskClasses = new ArrayList<>();
    private final Map<String, String> servlets = new LinkedHashMap<>();
    private final Map<String, String> webResourceData = new LinkedHashMap<>();
    private final List<WebItemModule> webItems = new ArrayList<>();
    private final Map<String, Long> jobIntervals = new LinkedHashMap<>();
    private final List<Element> strutsPackages = new ArrayList<>();
    private String restPath;
    private final List<String> restPackages = new ArrayList<>();

    public PluginDescriptor(InputStream xml) throws Exception {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml);
        Element root = document.getDocumentElement();
        key = root.getAttribute("key");
        String i18n = null;
        for (Element resource : children(root, "resource")) {
            if ("i18n".equals(resource.getAttribute("type"))) {
                i18n = resource.getAttribute("location");
            }
        }
        i18nLocation = i18n;
        for (Element filter : children(root, "servlet-filter")) {
            String weight = filter.getAttribute("weight");
            FilterModule module = new FilterModule(filter.getAttribute("key"), filter.getAttribute("class"),
                    weight.isEmpty() ? 100 : Integer.parseInt(weight));
            for (Element pattern : children(filter, "url-pattern")) {
                module.urlPatterns.add(pattern.getTextContent().trim());
            }
            filters.add(module);
        }
        filters.sort((a, b) -> Integer.compare(a.weight, b.weight));
        for (Element lifecycle : children(root, "lifecycle")) {
            lifecycleClasses.add(lifecycle.getAttribute("class"));
        }
        for (Element servlet : children(root, "servlet")) {
            for (Element pattern : children(servlet, "url-pattern")) {
                servlets.put(pattern.getTextContent().trim(), servlet.getAttribute("class"));
            }
        }
        for (Element item : children(root, "web-item")) {
            List<Element> link = children(item, "link");
            List<Element> label = children(item, "label");
            WebItemModule module = new WebItemModule(item.getAttribute("key"), item.getAttribute("section"),
                    link.isEmpty() ? "" : link.get(0).getTextContent().trim(),
                    label.isEmpty() ? "" : label.get(0).getAttribute("key"));
            children(item, "condition").forEach(c -> module.conditionClasses.add(c.getAttribute("class")));
            webItems.add(module);
        }
        for (Element resource : children(root, "web-resource")) {
            for (Element data : children(resource, "data")) {
                webResourceData.put(key + ":" + resource.getAttribute("key") + "." + data.getAttribute("key"),
                        data.getAttribute("class"));
            }
        }
        for (Element rest : children(root, "rest")) {
            restPath = "/rest" + rest.getAttribute("path") + "/" + rest.getAttribute("version");
            children(rest, "package").forEach(e -> restPackages.add(e.getTextContent().trim()));
        }
        for (Element struts : children(root, "struts")) {
            strutsPackages.addAll(children(struts, "package"));
        }
        for (Element job : children(root, "job-config")) {
            long interval = Long.parseLong(children(job, "schedule").get(0).getAttribute("repeat-interval"));
            children(job, "job").forEach(e -> jobIntervals.put(e.getAttribute("key"), interval));
        }
        for (Element ao : children(root, "ao")) {
            children(ao, "entity").forEach(e -> entityClasses.add(e.getTextContent().trim()));
            children(ao, "upgradeTask").forEach(e -> aoUpgradeTaskClasses.add(e.getTextContent().trim()));
        }
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> found = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof Element && ((Element) nodes.item(i)).getTagName().equals(name)) {
                found.add((Element) nodes.item(i));
            }
        }
        return found;
    }

    public String getKey() {
        return key;
    }

    /** The i18n properties file, as a class path resource. */
    public String getI18nResource() {
        return i18nLocation.replace('.', '/') + ".properties";
    }

    public List<FilterModule> getFilters() {
        return filters;
    }

    public List<String> getLifecycleClasses() {
        return lifecycleClasses;
    }

    public List<String> getEntityClasses() {
        return entityClasses;
    }

    public List<String> getAoUpgradeTaskClasses() {
        return aoUpgradeTaskClasses;
    }

    /** The servlet modules by URL pattern, served below /plugins/servlet. */
    public Map<String, String> getServlets() {
        return servlets;
    }

    public List<WebItemModule> getWebItems() {
        return webItems;
    }

    /** The web resources' data providers by complete key, such as plugin:resource.data. */
    public Map<String, String> getWebResourceData() {
        return webResourceData;
    }

    /** The packages of the struts modules, as the descriptor writes them. */
    public List<Element> getStrutsPackages() {
        return strutsPackages;
    }

    /** The job-config modules: each job runner's key (its component's name) and its interval in ms. */
    public Map<String, Long> getJobIntervals() {
        return jobIntervals;
    }

    /** Where the REST module is served, such as /rest/lockpoint/1.0; null without one. */
    public String getRestPath() {
        return restPath;
    }

    public List<String> getRestPackages() {
        return restPackages;
    }
}
