/*
 * Guards removal of a single attachment version. Before the action runs, it checks that the action
 * is a RemoveAttachedFileVersionAction, that the attachment, page and version all resolve from the
 * request parameters, and that Lockpoint is enabled in the attachment's space. In that case it
 * loads the lock and refuses with 403 and Action.ERROR when a user other than the current one
 * holds it. Otherwise the action runs, and on SUCCESS the file is looked up again without a
 * version; if no attachment of that name remains and a lock was loaded, the lock is released. The
 * lookup helpers used here come from AbstractAttachmentAction.
 */
package com.normevio.lockpoint.struts.interceptors;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.actions.RemoveAttachedFileVersionAction;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.PlainTextToHtmlConverter;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.spring.container.ContainerManager;
import com.normevio.lockpoint.AbstractAttachmentAction;
import com.normevio.lockpoint.AttachmentLockInfo;
import com.normevio.lockpoint.activeobjects.exceptions.LockpointAttachmentNotFoundException;
import com.normevio.lockpoint.activeobjects.services.LockService;
import com.normevio.lockpoint.framework.LockpointServletActionContext;
import com.normevio.lockpoint.locks.LockHelper;
import com.normevio.lockpoint.locks.LockManager;
import com.normevio.lockpoint.settings.SpaceAttributesManager;
import com.opensymphony.xwork2.Action;
import com.opensymphony.xwork2.ActionInvocation;
import com.opensymphony.xwork2.interceptor.Interceptor;

import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.struts2.dispatcher.HttpParameters;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stop deletion of a version of a locked attachment
 */
public class StrutsRemoveAttachmentVersionInterceptor extends AbstractAttachmentAction implements Interceptor
{
    private static final Logger logger = LoggerFactory.getLogger(StrutsRemoveAttachmentVersionInterceptor.class);

    private final LockpointServletActionContext lockpointServletActionContext;
    private final SpaceAttributesManager spaceAttributesManager;
    private final LockService lockService;
    private final LockHelper lockHelper;
    private final LockManager lockManager;


    public StrutsRemoveAttachmentVersionInterceptor(final AttachmentManager attachmentManager,
                                                    final PageManager pageManager,
                                                    final SpaceAttributesManager spaceAttributesManager,
                                                    final LockpointServletActionContext lockpointServletActionContext,
                                                    final LockService lockService,
                                                    final LockHelper lockHelper,
                                                    final LockManager lockManager)
    {
        super(attachmentManager, pageManager);

        this.spaceAttributesManager = spaceAttributesManager;
        this.lockpointServletActionContext = lockpointServletActionContext;
        this.lockService = lockService;
        this.lockHelper = lockHelper;
        this.lockManager = lockManager;
    }


    @Override
    public String intercept(final ActionInvocation invocation) throws Exception
    {
        final Map<String, Object> params = invocation.getInvocationContext().getContextMap();
        // The request parameters are taken from the invocation's context map under the
        // "parameters" key.
        final HttpParameters httpParams = (HttpParameters) params.get("parameters");

        final String fileName = getFileName(httpParams);
        final AbstractPage ownerPage = getPage(httpParams);
        final Integer version = getVersion(httpParams);
        // Looks up the specific version named in the request; this can be null when the file or
        // version does not resolve, which turns the lock check off.
        final Attachment att = findAttachment(ownerPage, fileName, version);

        logger.debug("Ready to remove attachment {} version {} from page {}", att, version, ownerPage);

        final AttachmentLockInfo lock;
        // When any of these conditions fails, lock stays null: the action runs with no lock check
        // and no lock cleanup afterwards.
        if (invocation.getAction() instanceof RemoveAttachedFileVersionAction &&
                att != null &&
                ownerPage != null &&
                version != null &&
                spaceAttributesManager.isLockpointEnabledInSpace(att.getSpace()))
        {

            try {
                lock = lockService.getLock(att);
            } catch (final LockpointAttachmentNotFoundException lanfe) {
                lockpointServletActionContext.getResponse().setStatus(HttpServletResponse.SC_FORBIDDEN);
                return Action.ERROR;
            }

            logger.debug("Testing attachment {} to see if we can delete a version", lock);

            // Refuse if the attachment is locked by another user
            if (lockHelper.isLockedByAnyone(lock) &&
                    !lockHelper.isLockedByCurrentUser(lock))
            {
                ((RemoveAttachedFileVersionAction) invocation.getAction()).addActionError(
                        ((I18NBean) ContainerManager.getComponent("i18NBean"))
                                .getText("com.obrono.plugins.lockpoint.filecheckedouttootheruser",
                                        PlainTextToHtmlConverter.encodeHtmlEntities(new String[]{
                                                att.getFileName(),
                                                lockHelper.getLockOwnerDisplayName(lock)})));
                lockpointServletActionContext.getResponse().setStatus(HttpServletResponse.SC_FORBIDDEN);
                return Action.ERROR;
            }
        } else {
            lock = null;
        }

        // Continues the interceptor chain and the action itself; the cleanup below depends on its
        // result code.
        final String result = invocation.invoke();

        // If the attachment no longer exists we can delete the lock
        if (result.equals(Action.SUCCESS)) {
            // Passing a null version checks whether any version of the file is left. Removing the
            // only version leaves none, so the lock is released; removing one of three versions
            // leaves the attachment, so the lock is kept.
            final Attachment remainingAttachment = findAttachment(ownerPage, fileName, null);
            if (remainingAttachment == null && lock != null) {
                logger.debug("Removing Lockpoint data for {}", lock);
                // The lock is released as the current authenticated user.
                lockManager.unlock(lock, AuthenticatedUserThreadLocal.get());
            }
        }

        return result;
    }
}
