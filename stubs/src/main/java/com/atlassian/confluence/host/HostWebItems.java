/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.host;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.plugin.web.Condition;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import org.apache.velocity.VelocityContext;

/**
 * The enabled plug-in's web items by section, as Confluence's web interface manager holds them: each
 * shown where all its conditions pass for the context (attachment, page, user), its link a Velocity
 * template over that context and its label the text of its i18n key.
 */
public class HostWebItems {
    /** One web item: its key, link and label, and the conditions it is shown under. */
    public static class Item {
        private final String key;
        private final String link;
        private final String label;
        private final List<Condition> conditions;

        Item(String key, String link, String label, List<Condition> conditions) {
            this.key = key;
            this.link = link;
            this.label = label;
            this.conditions = conditions;
        }

        public String getKey() {
            return key;
        }

        public String getLabel() {
            return label;
        }

        /** The link drawn for the context; empty when the item has none. */
        public String getUrl(Map<String, Object> context) throws Exception {
            StringWriter url = new StringWriter();
            VelocityUtils.getVelocityEngine().evaluate(new VelocityContext(new HashMap<>(context)), url, key, link);
            return url.toString();
        }
    }

    private final Map<String, List<Item>> sections = new ConcurrentHashMap<>();

    /** What an attachment's web items are drawn for: the attachment, its page and the user. */
    public static Map<String, Object> context(Attachment attachment, ContentEntityObject page, ConfluenceUser user) {
        Map<String, Object> context = new HashMap<>();
        context.put("attachment", attachment);
        context.put("page", page);
        context.put("user", user);
        return context;
    }

    void add(String key, String section, String link, String label, List<Condition> conditions) {
        conditions.forEach(condition -> condition.init(new HashMap<>()));
        sections.computeIfAbsent(section, s -> new ArrayList<>()).add(new Item(key, link, label, conditions));
    }

    void removeAll() {
        sections.clear();
    }

    /** The section's items that the context passes, by key. */
    public List<Item> getDisplayableItems(String section, Map<String, Object> context) {
        return sections.getOrDefault(section, List.of()).stream()
                .filter(item -> item.conditions.stream().allMatch(condition -> condition.shouldDisplay(context)))
                .sorted(Comparator.comparing(Item::getKey))
                .collect(Collectors.toList());
    }
}
