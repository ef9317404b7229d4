/*
 * Guards the removal of a single attachment version. It acts when the plugin is initialized, the
 * action is a RemoveAttachedFileVersionAction, all request values resolve and lockpoint is enabled
 * in the attachment's space. In that case it loads the attachment's lock and refuses with HTTP 403
 * and ERROR if someone other than the current user holds it. File name, page and version are read
 * from the request parameters through the base class helpers. After a successful action, if no
 * version of the attachment can be found any more and a lock was loaded, the lock is released, so
 * lockpoint data does not outlive the file.
 */
package com.normevio.lockpoint.struts.interceptors;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.actions.RemoveAttachedFileVersionAction;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.PlainTextToHtmlConverter;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.spring.container.ContainerManager;
import com.normevio.lockpoint.AttachmentLock;
import com.normevio.lockpoint.AttachmentVersionInterceptorBase;
import com.normevio.lockpoint.activeobjects.exceptions.LockpointAttachmentNotFoundException;
import com.normevio.lockpoint.activeobjects.services.LockService;
import com.normevio.lockpoint.framework.LockpointServletActionContext;
import com.normevio.lockpoint.lifecycle.PluginState;
import com.normevio.lockpoint.locks.LockHelper;
import com.normevio.lockpoint.locks.LockManager;
import com.normevio.lockpoint.services.LockpointContentService;
import com.normevio.lockpoint.settings.SpaceAttributesManager;
import com.opensymphony.xwork2.Action;
import com.opensymphony.xwork2.ActionContext;
import com.opensymphony.xwork2.ActionInvocation;
import com.opensymphony.xwork2.interceptor.Interceptor;

import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.struts2.dispatcher.HttpParameters;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StrutsRemoveAttachmentVersionInterceptor extends AttachmentVersionInterceptorBase implements Interceptor {
    private final static Logger log = LoggerFactory.getLogger(StrutsRemoveAttachmentVersionInterceptor.class);

    private final LockpointServletActionContext lockpointServletActionContext;
    private final SpaceAttributesManager spaceAttributesManager;
    private final LockService lockService;
    private final LockHelper lockHelper;
    private final LockManager lockManager;
    private final PluginState pluginState;

    public StrutsRemoveAttachmentVersionInterceptor(
            AttachmentManager attachmentManager,
            LockpointContentService lockpointContentService,
            SpaceAttributesManager spaceAttributesManager,
            LockpointServletActionContext lockpointServletActionContext,
            LockService lockService,
            LockHelper lockHelper, LockManager lockManager, PluginState pluginState) {
        super(attachmentManager, lockpointContentService);

        this.spaceAttributesManager = spaceAttributesManager;
        this.lockpointServletActionContext = lockpointServletActionContext;
        this.lockService = lockService;
        this.lockHelper = lockHelper;
        this.lockManager = lockManager;
        this.pluginState = pluginState;
    }

    @Override
    public String intercept(ActionInvocation invocation) throws Exception {
        // Before final init, requests pass straight through with no lookups or checks.
        if (!pluginState.getFinalInitPerformed()) {
            return invocation.invoke();
        }
        ActionContext actionContext = invocation.getInvocationContext();
        Map<String, Object> params = actionContext.getContextMap();
        // Struts keeps the request parameters under the "parameters" key of the context map.
        HttpParameters httpParameters = (HttpParameters)params.get("parameters");
        final String fileName = getFileName(httpParameters);
        AbstractPage page = getPage(httpParameters);
        Integer version = getVersion(httpParameters);

        Attachment attachment = findAttachment(page, fileName, version);
        log.debug("Ready to remove attachment {} version {} from page {}",
                attachment, version, page);
        AttachmentLock lock = null;
        // All four values must be present and the space enabled; otherwise lock stays null and the
        // cleanup after invoke is skipped as well.
        if (invocation.getAction() instanceof RemoveAttachedFileVersionAction
            && attachment != null && page != null && version != null
            && spaceAttributesManager.isLockpointEnabledInSpace(
                attachment.getSpace())) {

            try {
                lock = lockService.getLock(attachment);
            } catch(LockpointAttachmentNotFoundException e) {
                lockpointServletActionContext.getResponse().setStatus(
                    HttpServletResponse.SC_FORBIDDEN);
                return Action.ERROR;
            }
            log.debug("Testing attachment {} to see if we can delete a version", lock);

            //now see if it's locked
            if (lockHelper.isLockedByAnyone(lock)
                && !lockHelper.isLockedByCurrentUser(lock)) {
                I18NBean i18n = (I18NBean) ContainerManager.getComponent("i18NBean");
                // The file name and the owner's display name are HTML-encoded before being placed
                // in the message that the page shows as an action error.
                String error = i18n.getText("com.obrono.plugins.lockpoint.filecheckedouttootheruser",
                    PlainTextToHtmlConverter.encodeHtmlEntities(new String[]{attachment.getFileName(),
                    lockHelper.getLockOwnerDisplayName(lock)}));
                ((RemoveAttachedFileVersionAction) invocation.getAction())
                    .addActionError(error);
                lockpointServletActionContext.getResponse()
                        .setStatus(HttpServletResponse.SC_FORBIDDEN);
                return Action.ERROR;
            }
        }

        String result = invocation.invoke();
        // Remove lockpoint data if the attachment was deleted
        if(result.equals(Action.SUCCESS)
            && findAttachment(page, fileName, null) == null && lock != null) {
            log.debug("Removing Lockpoint data for {}", lock);
            // The unlock is attributed to the user taken from the authenticated-user thread local.
            lockManager.unlock(lock, AuthenticatedUserThreadLocal.get());
        }
        return result;
    }
}
