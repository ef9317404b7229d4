/*
 * Runs as an XWork interceptor around attachment-version removal, reading the file name, page and
 * version from the request parameters with helpers inherited from AbstractAttachmentAction2. Lock
 * records come from LockService and are tested with LockHelper. A refusal sets HTTP 403 on the
 * response from LockpointServletActionContext and returns Action.ERROR without invoking the
 * action. Cleanup after a successful removal goes through LockManager.unlock.
 */
package com.normevio.lockpoint.xwork.interceptors;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.actions.RemoveAttachedFileVersionAction;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.PlainTextToHtmlConverter;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.spring.container.ContainerManager;
import com.normevio.lockpoint.AbstractAttachmentAction2;
import com.normevio.lockpoint.AttachmentLockInfo;
import com.normevio.lockpoint.activeobjects.exceptions.LockpointAttachmentNotFoundException;
import com.normevio.lockpoint.activeobjects.services.LockService;
import com.normevio.lockpoint.framework.LockpointServletActionContext;
import com.normevio.lockpoint.locks.LockHelper;
import com.normevio.lockpoint.locks.LockManager;
import com.normevio.lockpoint.settings.SpaceAttributesManager;
import com.opensymphony.xwork.Action;
import com.opensymphony.xwork.ActionInvocation;
import com.opensymphony.xwork.interceptor.Interceptor;

import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Intercepts the remove attachment version action, refusing it while another user holds
 * the Lockpoint lock, and removes the corresponding lock data once no version of the
 * attachment is left on the page
 */
public class XworkRemoveAttachmentVersionInterceptor extends AbstractAttachmentAction2 implements Interceptor
{
	private static final Logger logger = LoggerFactory.getLogger(XworkRemoveAttachmentVersionInterceptor.class);
	
	private final LockpointServletActionContext servletActionContext;
	private final SpaceAttributesManager spaceAttributesManager;
	private final LockService lockService;
	private final LockHelper lockHelper;
	private final LockManager lockManager;
	
	public XworkRemoveAttachmentVersionInterceptor(
			final AttachmentManager attachmentManager,
			final PageManager pageManager,
			final SpaceAttributesManager spaceAttributesManager,
			final LockpointServletActionContext servletActionContext,
			final LockService lockService,
			final LockHelper lockHelper,
			final LockManager lockManager)
	{
		super(attachmentManager, pageManager);
		
		this.spaceAttributesManager = spaceAttributesManager;
		this.servletActionContext = servletActionContext;
		this.lockService = lockService;
		this.lockHelper = lockHelper;
		this.lockManager = lockManager;
	}

	@Override
	public String intercept(final ActionInvocation invocation) throws Exception
	{
		// The unchecked cast expects the context map to hold the request parameters under
		// "parameters" as a String-keyed map, and the helpers below read from that map.
		final Map<String, Object> params = (Map<String, Object>)invocation.getInvocationContext().getContextMap().get("parameters");
		final String fileName = getFileName(params);
		final AbstractPage page = getPage(params);
		final Integer version = getVersion(params);

		// attachment can be null when the parameters don't resolve to a file. The null checks
		// below then skip the lock test and let the action run.
		final Attachment attachment = findAttachment(page, fileName, version);
		logger.debug("Ready to remove attachment {} version {} from page {}",
				new Object[] {attachment, version, page});

        // This stays null unless the lock checks ran, so the cleanup after removal can only unlock
        // a record this method actually read.
        AttachmentLockInfo attachmentLock = null;

		// All five conditions must hold before any lock is tested. For example, a null version, or
		// a space where Lockpoint is disabled, goes straight to invoke.
		if (invocation.getAction() instanceof RemoveAttachedFileVersionAction
				&& attachment != null
				&& page != null
				&& version != null
				&& this.spaceAttributesManager.isLockpointEnabledInSpace(attachment.getSpace()))
		{
			try {
                attachmentLock = lockService.getLock(attachment);
            } catch (LockpointAttachmentNotFoundException ex) {
                servletActionContext.getResponse().setStatus(HttpServletResponse.SC_FORBIDDEN);
                return Action.ERROR;
            }

            logger.debug("Testing attachment {} to see if we can delete a version", attachmentLock);

			// A refusal needs a lock held by someone other than the current user. An unlocked
			// file, or one locked by the current user, continues on to the action.
			if (this.lockHelper.isLockedByAnyone(attachmentLock)
					&& !this.lockHelper.isLockedByCurrentUser(attachmentLock))
			{
				((RemoveAttachedFileVersionAction)invocation.getAction()).addActionError(
                        ((I18NBean)ContainerManager.getComponent("i18NBean")).getText("com.obrono.plugins.lockpoint.filecheckedouttootheruser",
							  PlainTextToHtmlConverter.encodeHtmlEntities(new String[]{attachment.getFileName(), this.lockHelper.getLockOwnerDisplayName(attachmentLock)})));
				// The error text comes from the i18n bean, with the file name and the lock owner's
				// display name HTML-encoded before they are inserted into it.
				servletActionContext.getResponse().setStatus(HttpServletResponse.SC_FORBIDDEN);
				return Action.ERROR;
			}
		}
		
		// Now we have passed the checks, go ahead and let the action perform the removal
		String result = invocation.invoke();
		// Only SUCCESS leads to cleanup. Any other result, or an exception thrown by invoke,
		// leaves the lock data untouched.
		if (result.equals(Action.SUCCESS))
		{
			// If no version of the attachment remains, its lock data is removed as well
            final Attachment remainingAttachment = findAttachment(page, fileName, null);
            // Both conditions are needed: if the lookup without a version still finds the file,
            // its lock is kept, and when the checks were skipped there is no record to pass to
            // unlock.
            if (remainingAttachment == null && attachmentLock != null) {
                logger.debug("Removing Lockpoint data for {}", attachmentLock);
                // The unlock is recorded against the user performing the removal, taken from
                // AuthenticatedUserThreadLocal.
                lockManager.unlock(attachmentLock, AuthenticatedUserThreadLocal.get());
            }
		}
		
		return result;
	}
}
