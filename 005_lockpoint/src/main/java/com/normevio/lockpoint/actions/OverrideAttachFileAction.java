/*
 * Extends the built-in attachment upload action so that validation refuses files whose lock denies
 * upload to the current user. validate first fetches its collaborators from the plugin container
 * and runs the parent validation. It stops early when pluginState.a() is false, when action errors
 * already exist, or when the multipart request has errors. For each uploaded filename it loads the
 * content named by the request's contentId. For non-draft pages it fetches that file's lock and
 * asks the lock helper whether upload is allowed; the first refusal becomes an action error and
 * ends validation.
 */
package com.normevio.lockpoint.actions;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Draft;
import com.atlassian.confluence.pages.actions.AttachFileAction;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.normevio.lockpoint.activeobjects.exceptions.LockpointAttachmentNotFoundException;
import com.normevio.lockpoint.activeobjects.services.LockService;
import com.normevio.lockpoint.framework.LockpointMultiPartRequestHelper;
import com.normevio.lockpoint.lifecycle.PluginState;
import com.normevio.lockpoint.locks.LockHelper;
import com.normevio.lockpoint.o;
import com.normevio.lockpoint.p;
import com.normevio.lockpoint.services.LockpointContentService;
import com.normevio.lockpoint.util.LockpointPluginContainerManager;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Override the built in attachment action to refuse uploads to locked attachments the user may not upload to
 */
public class OverrideAttachFileAction extends AttachFileAction
{
    private final static Logger logger = LoggerFactory.getLogger(OverrideAttachFileAction.class);

    /**
     * Kept so validate can read the multipart filenames and the contentId parameter.
     */
    private HttpServletRequest request;

    private LockpointContentService lockpointContentService;
    private LockpointMultiPartRequestHelper lockpointMultiPartRequestHelper;
    private LockService lockService;
    private LockHelper lockHelper;
    private PluginState pluginState;

    public void setLockpointContentService(LockpointContentService lockpointContentService)
    {
        this.lockpointContentService = lockpointContentService;
    }

    /**
     * The request is stored here and also passed on to the parent, which needs it as well.
     */
    @Override
    public void setServletRequest(HttpServletRequest request)
    {
        this.request = request;
        super.setServletRequest(request);
    }

    public void setLockService(LockService lockService)
    {
        this.lockService = lockService;
    }

    public void setLockHelper(LockHelper lockHelper)
    {
        this.lockHelper = lockHelper;
    }

    public void setPluginState(PluginState pluginState)
    {
        this.pluginState = pluginState;
    }

    /**
     * Overwrites whatever the setters injected with the container's components on every validate
     * call.
     */
    private void loadComponents()
    {
        // Look up the components from the plugin container
        LockpointPluginContainerManager inst = LockpointPluginContainerManager.getInstance();
        lockService = inst.getComponent(LockService.class);
        lockHelper = inst.getComponent(LockHelper.class);
        lockpointMultiPartRequestHelper = inst.getComponent(LockpointMultiPartRequestHelper.class);
        pluginState = inst.getComponent(PluginState.class);
        lockpointContentService = inst.getComponent(LockpointContentService.class);
    }

    @Override
    public void validate()
    {
        // Must run first, because every later step uses fields it fills.
        loadComponents();

        super.validate();

        if (!pluginState.a()) { return; }

        // If the parent validation already reported errors, no lock messages are added on top of
        // them.
        if (!getActionErrors().isEmpty()) { return; }

        if (lockpointMultiPartRequestHelper.hasErrors(request)) { return; }

        List<String> filenames = lockpointMultiPartRequestHelper.getFilenames(request);

        for (String filename : filenames)
        {
            // Parsed again for each file; a missing or non-numeric contentId throws
            // NumberFormatException.
            long contentId = Long.parseLong(request.getParameter("contentId"));
            ContentEntityObject ceo = lockpointContentService.getCEOById(contentId);

            // Drafts and content that is not a page skip the lock check entirely.
            if (ceo instanceof AbstractPage && !(ceo instanceof Draft))
            {
                o lock;

                try
                {
                    // Locks are looked up by content and filename, so each attachment name on a
                    // page has its own lock.
                    lock = lockService.getLock(ceo, filename);
                }
                catch (LockpointAttachmentNotFoundException e)
                {
                    // No lock found for the attachment, so validation moves on to the next file
                    continue;
                }

                // Checked for the user on the current thread; the result's a() decides permission
                // and b() supplies the error message.
                p uploadAllowed = lockHelper.isUploadAllowed(lock, AuthenticatedUserThreadLocal.get(), false);
                if (!uploadAllowed.a())
                {
                    addActionError(uploadAllowed.b());
                    // Stopping at the first refusal means later files go unchecked: with three
                    // files where the second is refused, the third is never looked up.
                    return;
                }
            }
        }
    }
}
