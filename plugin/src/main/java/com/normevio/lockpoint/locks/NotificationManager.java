/*
 * Sends the unlock notification emails for one attachment. It splits the stored notification list
 * into user keys, resolves each to a user, skips anyone missing, deactivated or without an email
 * address, and for each remaining user builds a mail item from the space's notify template and
 * that user's date format before handing it to MailHelper. The lock date and owner name come from
 * the caller because they were captured before the lock was removed.
 */
package com.normevio.lockpoint.locks;

import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.user.UserKey;
import com.normevio.lockpoint.activeobjects.models.Template;
import com.normevio.lockpoint.activeobjects.services.LockService;
import com.normevio.lockpoint.mail.MailHelper;
import com.normevio.lockpoint.mail.MailQueueItemFromContent;
import com.normevio.lockpoint.model.EmailTemplate;
import com.normevio.lockpoint.settings.SpaceAttributesManager;
import com.normevio.lockpoint.util.DateHelper;
import com.normevio.lockpoint.util.NullAcceptingDateFormat;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class NotificationManager
{
    private static final Logger logger = LoggerFactory.getLogger(NotificationManager.class);
    private SpaceAttributesManager spaceAttributes;
    private UserAccessor userAccessor;
    private DateHelper dateHelper;
    private MailHelper mailHelper;

    @Inject
    public NotificationManager(
        SpaceAttributesManager spaceAttributes,
        UserAccessor userAccessor,
        DateHelper dateHelper,
        MailHelper mailHelper)
    {
        this.spaceAttributes = spaceAttributes;
        this.userAccessor = userAccessor;
        this.dateHelper = dateHelper;
        this.mailHelper = mailHelper;
    }

    public void sendUnlockNotifications(Attachment attachment, String notificationList, Long lockedDate, String lockOwnerDisplayName)
    {
        // A null list means nobody asked to be notified.
        if (notificationList == null)
        {
            return;
        }

        final long attId = attachment.getId();

        // String.split treats the separator as a regular expression and drops trailing empty
        // entries; an empty list still yields one empty key, which the lookup and null checks
        // below treat like any unknown user.
        final String[] notifees = notificationList.split(LockService.notificationSeparator);

        for (String notifee : notifees)
        {
            ConfluenceUser user;

            try
            {
                // treat a failing user lookup like a missing user
                user = userAccessor.getExistingUserByKey(new UserKey(notifee));
            }
            catch (Exception ex)
            {
                user = null;
            }

            // Each skip affects only the current recipient; the loop continues with the next key.
            if (user == null)
            {
                logger.warn("Could not find user object to send notification for userkey {} for locked attachment {}", notifee, attId);
                continue;
            }

            if (userAccessor.isDeactivated(user))
            {
                // Skipping Notification for deactivated user
                logger.warn("Not sending notification to disabled user {} for locked attachment {}", notifee, attId);
                continue;
            }

            final String username = user.getName();
            logger.debug("Sending unlock notification to {} for attachment {}", username, attId);

            final String email = user.getEmail();
            if (StringUtils.isBlank(email))
            {
                logger.warn("Could not send Filekeeper notification to user {} because the user's email address was empty.", username);
                continue;
            }

            final Space space = attachment.getSpace();

            // Template and date format are resolved per recipient, so two users in the same space
            // can get differently formatted dates and user-specific template content.
            final NullAcceptingDateFormat dateFormat = dateHelper.getDateTimeFormatForUser(user);

            EmailTemplate template = spaceAttributes.getTemplateForSpace(space, Template.Type.NOTIFY, user);
            MailQueueItemFromContent item = new MailQueueItemFromContent(
                user, 
                template.getBody(), 
                template.getSubject() 
            );
            
            // The velocity context gets the attachment, the captured lock date and owner name, and
            // the recipient's date format before the item is sent.
            mailHelper.addAttachmentBaseVelocityContext(item, attachment, lockedDate, dateFormat, lockOwnerDisplayName);
            mailHelper.sendEmail(item);
        }
    }
}
