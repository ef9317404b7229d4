/*
 * Writes one info-level log line per attachment lock action, recording the action, the acting
 * user's key, the containing page, file name, space key and attachment id.
 */
package com.normevio.lockpoint.locks;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.user.ConfluenceUser;
import com.normevio.lockpoint.AttachmentLockInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class LockAuditor {
    private static final Logger log = LoggerFactory.getLogger(LockAuditor.class);

    public void logLockAction(AttachmentLockInfo attachmentLock, ConfluenceUser user, String action) {
        final ContentEntityObject container = attachmentLock.getAttachment().getContainer();
        // An attachment with no container gets a null pageId, which is logged as null instead of
        // failing.
        final Long pageId = container != null ? container.getId() : null;
        // A null user is logged as the fixed marker *SYSTEM* in place of a user key.
        final String userKeyString = user != null ? user.getKey().getStringValue() : "*SYSTEM*";
        log.info("Attachment locking action: action={}, userKey={}, pageId={}, filename={}, spaceKey={}, attachmentId={}", action, userKeyString, pageId, attachmentLock.getFileName(), attachmentLock.getSpace().getKey(), attachmentLock.getAttachmentId());
    }
}
