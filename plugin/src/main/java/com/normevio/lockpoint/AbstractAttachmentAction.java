/*
 * Reads the fileName, version and pageId request parameters and resolves them to a Confluence page
 * and a matching attachment. Subclasses read the values with getPage, getFileName and getVersion,
 * then pass them to findAttachment. Each helper returns null for a missing or non-numeric value
 * instead of throwing, so every step must accept null input. init and destroy are empty.
 */
package com.normevio.lockpoint;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.actions.beans.AttachmentBean;

import org.apache.struts2.dispatcher.HttpParameters;
import org.apache.struts2.dispatcher.Parameter;

public abstract class AbstractAttachmentAction {

    private final AttachmentManager attachmentManager;
    private final PageManager pageManager;

    public AbstractAttachmentAction(
            final AttachmentManager attachmentManager,
            final PageManager pageManager
    ) {
        super();
        this.attachmentManager = attachmentManager;
        this.pageManager = pageManager;
    }

    public void destroy() { }

    public void init() { }

    /**
     * Returns the parameter's value, or null when the key is absent, which every public getter
     * passes straight on.
     */
    private static String getParameter(final HttpParameters params, final String key) {
        final Parameter value;
        if ((value = params.get(key)) != null) {
            return value.getValue();
        } else {
            return null;
        }
    }

    protected final String getFileName(final HttpParameters params) {
        return getParameter(params, "fileName");
    }

    /**
     * A missing value and a non-numeric one such as "2a" both give null, so findAttachment then
     * leaves the bean's version unset.
     */
    protected final Integer getVersion(final HttpParameters params) {
        final String str;
        if ((str = getParameter(params, "version")) == null) {
            return null;
        } else {
            try {
                return Integer.parseInt(str);
            } catch (NumberFormatException ex) {
                return null;
            }
        }
    }

    /**
     * The id is parsed as a long before PageManager is asked; "abc" gives null without any lookup,
     * while a well-formed id returns whatever getAbstractPage finds.
     */
    protected final AbstractPage getPage(final HttpParameters params) {
        final String str;
        if ((str = getParameter(params, "pageId")) == null) {
            return null;
        } else {
            try {
                return this.pageManager.getAbstractPage(Long.parseLong(str));
            } catch (NumberFormatException ex) {
                return null;
            }
        }
    }

    protected final Attachment findAttachment(
            final AbstractPage page,
            final String fileName,
            final Integer version
    ) {
        AttachmentBean bean;
        bean = new AttachmentBean();
        // The lookup needs both a page and a file name; without either the bean is never filled
        // and null comes back.
        if (page != null && fileName != null) {
            bean.setFileName(fileName);
            if (version != null) {
                bean.setVersion(version);
            }
            return bean.retrieveMatchingAttachment(page, this.attachmentManager);
        } else {
            return null;
        }
    }

} // class AbstractAttachmentAction
