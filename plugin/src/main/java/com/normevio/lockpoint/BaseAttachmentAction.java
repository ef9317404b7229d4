/*
 * Resolves a Confluence attachment from request parameters: getPage parses "pageId" and looks the
 * page up through the content service, getFileName and getVersion read "fileName" and "version",
 * and findAttachment combines the three through an AttachmentBean and the attachment manager. Each
 * parameter step returns null for a missing or non-numeric value instead of throwing. The results
 * can therefore go straight into findAttachment, which returns null when the page or file name is
 * missing.
 */
package com.normevio.lockpoint;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.actions.beans.AttachmentBean;
import com.normevio.lockpoint.services.LockpointContentService;

import org.apache.struts2.dispatcher.HttpParameters;
import org.apache.struts2.dispatcher.Parameter;

public abstract class BaseAttachmentAction {

    private final AttachmentManager attachmentManager;
    private final LockpointContentService lockpointContentService;

    public BaseAttachmentAction(final AttachmentManager attachmentManager, final LockpointContentService lockpointContentService) {
        this.attachmentManager = attachmentManager;
        this.lockpointContentService = lockpointContentService;
    }

    public void init() {

    }

    public void destroy() {

    }

    /**
     * Returns null when the parameter is absent, so callers treat absence like any other unusable
     * value.
     */
    private static String getParameterValue(HttpParameters parameters, String name) {
        Parameter parameter;
        if ((parameter = parameters.get(name)) != null) {
            return parameter.getValue();
        }
        return null;
    }

    protected final String getFileName(HttpParameters parameters) {
        return getParameterValue(parameters, "fileName");

    }

    protected final Integer getVersion(HttpParameters parameters) {
        String s;
        if ((s = getParameterValue(parameters, "version")) == null) {
            return null;
        }

        // A value such as "abc" or "1.5" gives null, the same result as no version at all.
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    protected final AbstractPage getPage(HttpParameters parameters) {
        String s;
        if ((s = getParameterValue(parameters, "pageId")) == null) {
            return null;
        }

        // A non-numeric id gives null without calling the service; a numeric id returns whatever
        // the service finds for it.
        try {
            long id = Long.parseLong(s);
            return lockpointContentService.getAbstractPageById(id);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    protected final Attachment findAttachment(
        final AbstractPage page,
        final String fileName,
        final Integer version
    ) {
        AttachmentBean bean = new AttachmentBean();
        // Without both a page and a file name no lookup is attempted.
        if (page == null || fileName == null) {
            return null;
        }
        bean.setFileName(fileName);
        // With no version the bean's own default version is left in place for the lookup.
        if (version != null) {
            bean.setVersion(version);
        }
        return bean.retrieveMatchingAttachment(page, attachmentManager);
    }
}
