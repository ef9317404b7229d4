/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.api.model.content;

/** The kind of a content. */
public enum ContentType {
    PAGE,
    BLOG_POST,
    ATTACHMENT
}
