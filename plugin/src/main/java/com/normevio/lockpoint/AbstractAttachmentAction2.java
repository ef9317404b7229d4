/*
 * Reads page, file name and version from a servlet-style parameter map and resolves them to a
 * Confluence page and attachment. Each value in the map is a String array, and only its first
 * element counts. Subclasses call getPage, getFileName and getVersion on the request parameters,
 * then pass the results to findAttachment, which tolerates the nulls those lookups return.
 */
package com.normevio.lockpoint;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.actions.beans.AttachmentBean;

import java.util.Map;

/**
 * Base class with helpers to look up a page and attachment from request parameters.
 */
public abstract class AbstractAttachmentAction2 {
    private final AttachmentManager attachmentManager;
    private final PageManager pageManager;

    public AbstractAttachmentAction2(AttachmentManager attachmentManager, PageManager pageManager) {
        this.attachmentManager = attachmentManager;
        this.pageManager = pageManager;
    }

    public void init() {
        // Do nothing
    }

    public void destroy() {
        // Do nothing
    }

    /**
     * Returns null when the key is absent or maps to an empty array; the cast assumes every value
     * is a String array.
     */
    private static String getFirstParam(final Map parameters, final String key) {
        final String[] value;
        if (((value =  (String[]) parameters.get(key)) != null) && (value.length > 0)) {
            return value[0];
        } else {
            return null;
        }
    }

    protected final String getFileName(final Map parameters) {
        return getFirstParam(parameters, "fileName");
    }

    /**
     * A missing or non-numeric value yields null rather than an exception: "3" gives 3, "v3" gives
     * null.
     */
    protected final Integer getVersion(final Map parameters) {
        final String version = getFirstParam(parameters, "version");
        if (version == null) {
            return null;
        }
        try {
            return Integer.parseInt(version);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Returns null for a missing or unparseable id such as "12x"; a well-formed id goes to
     * PageManager, and its result is returned unchanged.
     */
    protected final AbstractPage getPage(final Map parameters) {
        final String pageIdString = getFirstParam(parameters, "pageId");
        if (pageIdString == null) {
            return null;
        }
        try {
            final long pageId = Long.parseLong(pageIdString);
            return pageManager.getAbstractPage(pageId);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    protected final Attachment findAttachment(final AbstractPage abstractPage, final String fileName, final Integer version) {
        final AttachmentBean bean = new AttachmentBean();
        if (abstractPage == null || fileName == null) {
            return null;
        }
        bean.setFileName(fileName);
        // With no version, the bean's version is left at its default, so AttachmentBean alone
        // decides which version matches.
        if (version != null) {
            bean.setVersion(version);
        }
        return bean.retrieveMatchingAttachment(abstractPage, attachmentManager);
    }
}
