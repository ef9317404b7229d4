package com.normevio.lockpoint.actions;

import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Draft;
import com.atlassian.confluence.pages.actions.AttachFileAction;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.normevio.lockpoint.AttachmentLockInfo;
import com.normevio.lockpoint.UploadPermission;
import com.normevio.lockpoint.activeobjects.exceptions.LockpointAttachmentNotFoundException;
import com.normevio.lockpoint.activeobjects.services.LockService;
import com.normevio.lockpoint.framework.LockpointMultiPartRequestHelper;
import com.normevio.lockpoint.locks.LockHelper;
import com.normevio.lockpoint.util.LockpointPluginContainerManager;

import java.util.List;

import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * This will only allow users to overwrite an attachment if the attachment's lock
 * permits the upload for the current user.
 *
 * This implementation uses the {@link LockpointMultiPartRequestHelper} to read the uploaded file names.
 */
public class OverrideAttachFileAction extends AttachFileAction {
    private final static Logger log = LoggerFactory.getLogger(OverrideAttachFileAction.class);

    private HttpServletRequest request;
    private ContentEntityManager contentEntityManager;
    private LockpointMultiPartRequestHelper lockpointMultiPartRequestHelper;


    private LockService lockService;
    private LockHelper lockHelper;


    @Override
    public void setContentEntityManager(@Named("contentEntityManager")
                                        ContentEntityManager contentEntityManager) {
        // Kept in a field because validate looks up the target content through it.
        this.contentEntityManager = contentEntityManager;
        super.setContentEntityManager(contentEntityManager);
    }

    @Override
    public void setServletRequest(HttpServletRequest request) {
        // Kept because validate reads the uploaded file names and contentId from this request.
        this.request = request;
        super.setServletRequest(request);
    }

    /**
     * Injects the {@link LockService} instance.
     *
     * @param lockService - LockService to inject to this object.
     */
    public void setLockService(LockService lockService) {
        this.lockService = lockService;
    }

    /**
     * Injects the {@link LockHelper} instance.
     *
     * @param lockHelper LockHelper to inject.
     */
    public void setLockHelper(LockHelper lockHelper) {
        this.lockHelper = lockHelper;
    }

    /**
     * Fetches the components from the plugin container, overwriting any injected values.
     */
    private void lookupComponents() {
        LockpointPluginContainerManager pluginContainerManager = LockpointPluginContainerManager.getInstance();

        lockService = pluginContainerManager.getComponent(LockService.class);
        lockHelper = pluginContainerManager.getComponent(LockHelper.class);
        lockpointMultiPartRequestHelper =
                pluginContainerManager.getComponent(LockpointMultiPartRequestHelper.class);
    }

    public void validate() {
        // Components are looked up first because every check below uses them.
        lookupComponents();
        super.validate();

        //if we are invalid, fail fast.
        //Determining function is inside of the super class.
        if (!getActionErrors().isEmpty()) {
            return;
        }

        //if the multipart handler wrapper reports errors, leave the request to the other handlers.
        if (lockpointMultiPartRequestHelper.hasErrors(request)) {
            // Upload errors are left for the base action to report; no lock check happens then.
            return;
        }

        List<String> filenames = lockpointMultiPartRequestHelper.getFilenames(request);

        for (String filename : filenames) {
            // A missing or non-numeric contentId throws NumberFormatException. The same id is
            // parsed for every file.
            long contentId = Long.parseLong(request.getParameter("contentId"));
            ContentEntityObject content = contentEntityManager.getById(contentId);
            // Only non-draft pages and blog posts are lock-checked; other content accepts the
            // upload without a check.
            if (content instanceof AbstractPage && !(content instanceof Draft)) {
                AttachmentLockInfo lock;
                try {
                    // The lock is looked up by the owning content and the uploaded file name.
                    lock = lockService.getLock(content, filename);
                } catch (LockpointAttachmentNotFoundException e) {
                    //absence of the attachment is not an issue here.
                    continue;
                }

                final UploadPermission uploadPermission = lockHelper.isUploadAllowed(lock, AuthenticatedUserThreadLocal.get(), false);
                if (!uploadPermission.isAllowed()) {
                    //cancel all because 1 lose all.
                    addActionError(uploadPermission.getMessage());
                    return;
                }
            }

        }
    }
}
