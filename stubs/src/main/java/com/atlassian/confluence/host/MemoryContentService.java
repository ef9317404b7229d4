/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.host;

import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.ContentType;
import com.atlassian.confluence.api.service.content.ContentService;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.AbstractPage;
import java.util.Optional;

/** The content API over the host's pages, blog posts and attachments. */
public class MemoryContentService implements ContentService {
    private final MemoryPageManager pages;
    private final MemoryAttachmentManager attachments;

    public MemoryContentService(MemoryPageManager pages, MemoryAttachmentManager attachments) {
        this.pages = pages;
        this.attachments = attachments;
    }

    @Override
    public ContentFinder find(com.atlassian.confluence.api.model.Expansion... expansions) {
        return id -> () -> {
            if (attachments.getAttachment(id.asLong()) != null) {
                return Optional.of(new Content(ContentType.ATTACHMENT));
            }
            AbstractPage page = pages.getAbstractPage(id.asLong());
            return page == null ? Optional.empty()
                    : Optional.of(new Content(page instanceof BlogPost ? ContentType.BLOG_POST : ContentType.PAGE));
        };
    }
}
