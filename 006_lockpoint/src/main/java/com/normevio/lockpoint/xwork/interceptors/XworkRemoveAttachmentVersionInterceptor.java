package com.normevio.lockpoint.xwork.interceptors;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.actions.RemoveAttachedFileVersionAction;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.PlainTextToHtmlConverter;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.spring.container.ContainerManager;
import com.normevio.lockpoint.AbstractAttachmentInterceptor;
import com.normevio.lockpoint.AttachmentLock;
import com.normevio.lockpoint.activeobjects.exceptions.LockpointAttachmentNotFoundException;
import com.normevio.lockpoint.activeobjects.services.LockService;
import com.normevio.lockpoint.framework.LockpointServletActionContext;
import com.normevio.lockpoint.locks.LockHelper;
import com.normevio.lockpoint.locks.LockManager;
import com.normevio.lockpoint.services.LockpointContentService;
import com.normevio.lockpoint.settings.SpaceAttributesManager;
import com.opensymphony.xwork.Action;
import com.opensymphony.xwork.ActionInvocation;
import com.opensymphony.xwork.interceptor.Interceptor;

import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Checks whether an attachment is locked by another user before a version of
 * it is removed through {@link RemoveAttachedFileVersionAction}, and removes the
 * lock once no version of the attachment remains.
 * </p>
 */
public class XworkRemoveAttachmentVersionInterceptor extends AbstractAttachmentInterceptor implements Interceptor {

    private static final Logger log = LoggerFactory.getLogger(XworkRemoveAttachmentVersionInterceptor.class);

    private final LockpointServletActionContext actionContext;

    private final SpaceAttributesManager spaceAttributes;

    private final LockService lockService;

    private final LockHelper lockHelper;

    private final LockManager lockManager;

    /**
     * <p>
     * Constructs the interceptor with the services needed to locate the
     * attachment and check and remove its lock.
     * </p>
     *
     * @param attachmentManager  Attachment manager used to locate the attachment
     * @param ljContentService   Lockpoint content service
     * @param spaceAttributes    Tells whether Lockpoint is enabled for a space
     * @param actionContext      Context whose response receives the status code
     *                           when the removal is refused
     * @param lockService        Service used to look up {@link AttachmentLock}
     *                           objects
     * @param lockHelper         Determines whether the attachment is locked by
     *                           another user
     * @param lockManager        Removes locks from the backing datastore
     */
    public XworkRemoveAttachmentVersionInterceptor(AttachmentManager attachmentManager,
            LockpointContentService ljContentService, SpaceAttributesManager spaceAttributes,
            LockpointServletActionContext actionContext, LockService lockService, LockHelper lockHelper,
            LockManager lockManager) {
        super(attachmentManager, ljContentService);
        this.spaceAttributes = spaceAttributes;
        this.actionContext = actionContext;
        this.lockService = lockService;
        this.lockHelper = lockHelper;
        this.lockManager = lockManager;
    }

    @Override
    @SuppressWarnings("unchecked")
    public String intercept(ActionInvocation invocation) {
        /*
         * Retrieve parameters, so it's easy to get them.
         */
        Map<String, String[]> parameters;
        // XWork keeps request parameters as String arrays under the "parameters" key of the
        // context map.
        parameters = (Map<String, String[]>) invocation.getInvocationContext().getContextMap().get("parameters");

        String attachmentFilename = getFileName(parameters);
        AbstractPage parentPage = getPage(parameters);
        Integer attachmentVersion = getVersion(parameters);
        // Null when the page, file name or version does not identify an attachment. The lock check
        // is then skipped and the action runs normally.
        Attachment attachment = findAttachment(parentPage, attachmentFilename, attachmentVersion);

        log.debug("Ready to remove attachment {} version {} from page {}", attachment, attachmentVersion, parentPage);

        // Stays null unless the lock is looked up. After a successful action, a lock is removed
        // only if it is non-null.
        AttachmentLock attachmentLock = null;

        // Other action types pass through without a lock check, and no lock is removed after them.
        if (invocation.getAction() instanceof RemoveAttachedFileVersionAction && attachment != null
                && parentPage != null && attachmentVersion != null) {

            // In spaces without Lockpoint no lock is read, so nothing is unlocked afterwards.
            if (spaceAttributes.isLockpointEnabledInSpace(attachment.getSpace())) {
                /*
                 * Look up the lock of the attachment.
                 */
                try {
                    attachmentLock = lockService.getLock(attachment);
                } catch (LockpointAttachmentNotFoundException e) {
                    /*
                     * The attachment is unknown to Lockpoint: refuse the removal.
                     */
                    actionContext.getResponse().setStatus(HttpServletResponse.SC_FORBIDDEN);
                    // Returns without invoking the action, so no version is removed.
                    return Action.ERROR;
                }

                log.debug("Testing attachment {} to see if we can delete a version", attachmentLock);
                // Only the lock owner may remove versions of a locked attachment. Anyone may
                // remove versions of an unlocked one.
                if (lockHelper.isLockedByAnyone(attachmentLock) && !lockHelper.isLockedByCurrentUser(attachmentLock)) {

                    RemoveAttachedFileVersionAction rft = (RemoveAttachedFileVersionAction) invocation.getAction();

                    /*
                     * Add the file name and the lock owner to the action errors to be displayed.
                     */

                    I18NBean i18n = (I18NBean) ContainerManager.getComponent("i18NBean");

                    // The file name and the owner name are both HTML-encoded before going into the
                    // message.
                    rft.addActionError(i18n.getText("com.obrono.plugins.lockpoint.filecheckedouttootheruser",
                            PlainTextToHtmlConverter.encodeHtmlEntities(new String[] { attachment.getFileName(),
                                    lockHelper.getLockOwnerDisplayName(attachmentLock) })));

                    /*
                     * Set a 403 -- Forbidden status code and stop without invoking the action.
                     */
                    actionContext.getResponse().setStatus(HttpServletResponse.SC_FORBIDDEN);
                    return Action.ERROR;
                }
            }
        }

        // Reached only when removal is allowed. The action itself removes the version.
        String returnValue = invocation.invoke();

        /*
         * If no version of the attachment remains, remove its lock.
         */
        if (returnValue.equals(Action.SUCCESS)) {
            /*
             * Query for any version of the same attachment.
             */
            if (findAttachment(parentPage, attachmentFilename, null) == null) {
                // A null version searches for any remaining version. The lock is removed, as the
                // current user, only when no version is left and a lock was read before the
                // action.
                if (attachmentLock != null) {
                    log.debug("Removing Lockpoint data for {}", attachmentLock);
                    lockManager.unlock(attachmentLock, AuthenticatedUserThreadLocal.get());
                }
            }
        }

        // The action's result is passed on unchanged.
        return returnValue;
    }
}
