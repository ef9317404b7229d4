/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.plugin.descriptor.web;

import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.spaces.Space;
import java.util.HashMap;
import java.util.Map;

/** What a web item is drawn for, read from its context map: the "attachment" and "space" entries. */
public class DefaultWebInterfaceContext implements WebInterfaceContext {
    private final Map<String, Object> parameters;

    private DefaultWebInterfaceContext(Map<String, Object> parameters) {
        this.parameters = parameters;
    }

    /** A context over a copy of the other context's parameters. */
    public static DefaultWebInterfaceContext copyOf(WebInterfaceContext context) {
        return createFrom(context.getParameters());
    }

    @Override
    public Map<String, Object> getParameters() {
        return parameters;
    }

    public void setParameter(String key, Object value) {
        parameters.put(key, value);
    }

    /** A context over a copy of the map's entries; a null map gives an empty context. */
    public static DefaultWebInterfaceContext createFrom(Map<?, ?> map) {
        Map<String, Object> copy = new HashMap<>();
        if (map != null) {
            map.forEach((key, value) -> copy.put(String.valueOf(key), value));
        }
        return new DefaultWebInterfaceContext(copy);
    }

    /** Null when there is no attachment entry or it holds something else. */
    public Attachment getAttachment() {
        Object value = parameters.get("attachment");
        return value instanceof Attachment ? (Attachment) value : null;
    }

    /** The space entry; without one, the attachment's space; otherwise null. */
    public Space getSpace() {
        Object value = parameters.get("space");
        if (value instanceof Space) {
            return (Space) value;
        }
        Attachment attachment = getAttachment();
        return attachment != null ? attachment.getSpace() : null;
    }
}
