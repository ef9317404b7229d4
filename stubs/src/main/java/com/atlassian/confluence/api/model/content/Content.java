/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.api.model.content;

/** A content as the content API answers it. */
public class Content {
    private final ContentType type;

    public Content(ContentType type) {
        this.type = type;
    }

    public ContentType getType() {
        return type;
    }
}
