/*
 * Fills a mail queue item's template parameters from an attachment and its lock details, then
 * renders the item and hands it to the task manager for sending. addAttachmentBaseVelocityContext
 * has to be called before sendEmail, because sendEmail renders the item, which substitutes the
 * parameters into subject and body and then clears them. The global settings supply the base URL
 * used for page links, and the rendered item goes onto the task manager's "mail" queue.
 */
package com.normevio.lockpoint.mail;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.util.RequestCacheThreadLocal;
import com.atlassian.core.task.MultiQueueTaskManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.normevio.lockpoint.util.NullAcceptingDateFormat;

import java.util.Map;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Helper class to prepare and queue mail notifications.
 */
@Component
public class MailHelper
{
    private static final Logger log = LoggerFactory.getLogger( MailHelper.class );
    private SettingsManager settingsManager;
    private MultiQueueTaskManager taskManager;

    @Inject
    public MailHelper( SettingsManager settingsManager, final @ComponentImport MultiQueueTaskManager taskManager)
    {
        this.settingsManager = settingsManager;
        this.taskManager = taskManager;
    }

    /**
     * Adds five placeholders: attachmentName, pageName, pageLink, lockedDate and owner. The page
     * link is the global base URL followed by the container's URL path, so a base of B and a path
     * of /p gives B/p. When the attachment has no container, both pageName and pageLink are put in
     * as null. The rendering step later turns null values into empty text. lockedDate is whatever
     * the given format makes of lockTime.
     */
    public void addAttachmentBaseVelocityContext(MailQueueItemFromContent item, Attachment attachment, Long lockTime, NullAcceptingDateFormat format, String owner)
    {
        String baseUrl = settingsManager.getGlobalSettings().getBaseUrl();

        ContentEntityObject ceo = attachment.getContainer();
        String pageUrl = ceo != null ? baseUrl + ceo.getUrlPath() : null;

        item.addVelocityContextParam("attachmentName", attachment.getFileName());
        item.addVelocityContextParam("pageName", ceo != null ? ceo.getTitle() : null);
        item.addVelocityContextParam("pageLink", pageUrl);
        item.addVelocityContextParam("lockedDate", format.format(lockTime));
        item.addVelocityContextParam("owner", owner);
    }

    public void sendEmail(MailQueueItemFromContent mailQueueItem)
    {
        // The request cache for this thread is read first so that a context path can be added to
        // it before rendering, if it has none.
        Map requestCache = RequestCacheThreadLocal.getRequestCache();

        if (RequestCacheThreadLocal.getContextPath() == null)
        {
            log.debug("Inserting empty context path to work around ConfluenceWebResourceIntegration issue!");
            requestCache.put("confluence.context.path", "" );

            /*
            * ConfluenceWebResourceIntegration expects a context path to be present,
            * so an empty one is set when none is available.
            * */

            RequestCacheThreadLocal.setRequestCache(requestCache);
        }

        // Rendering happens here, before queueing, so the queued item already carries its final
        // subject and body. Rendering also clears the item's parameters, so any parameter added
        // after this point is not used.
        mailQueueItem.render();

        // The item is queued under the "mail" queue name and is sent later by the task manager,
        // not on this thread.
        taskManager.addTask("mail", mailQueueItem);
    }
}
