package com.normevio.lockpoint.activeobjects.services;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.Versioned;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import com.normevio.lockpoint.AttachmentLockInfo;
import com.normevio.lockpoint.LockSorters;
import com.normevio.lockpoint.ProfilingSpan;
import com.normevio.lockpoint.Profiler;
import com.normevio.lockpoint.activeobjects.daos.LockDao;
import com.normevio.lockpoint.activeobjects.exceptions.LockpointAttachmentNotFoundException;
import com.normevio.lockpoint.activeobjects.models.LockModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import lombok.SneakyThrows;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Joins the lock rows in LockDao with Confluence attachments.
 */
@Component
public class LockService {
    private static final Logger LOG = LoggerFactory.getLogger(LockService.class);

    private final LockDao lockDao;
    private final ActiveObjects activeObjects;
    private final AttachmentManager attachmentManager;
    
    // a comma character, the delimiter of the stored notification list
    public static String notificationSeparator = ",";

    @Inject
    public LockService(LockDao lockDao, ActiveObjects activeObjects, AttachmentManager attachmentManager) {
        this.lockDao = lockDao;
        this.activeObjects = activeObjects;
        this.attachmentManager = attachmentManager;
    }

    @Nonnull
    @SneakyThrows
    public AttachmentLockInfo getLock(long attachmentId) throws LockpointAttachmentNotFoundException {
        try (ProfilingSpan getLockById = Profiler.startNestedSpan("LockService#getLockById")) {
            Attachment attachment;
            try (ProfilingSpan getAttachment = Profiler.startNestedSpan("LockService#getLockById-getAttachment")) {
                attachment = attachmentManager.getAttachment(attachmentId);
            }
            if (attachment == null) {
                throw new LockpointAttachmentNotFoundException("Cannot find attachmentId " + attachmentId);
            } else {
                return getLock(attachment);
            }
        }
    }

    @Nonnull
    @SneakyThrows
    public AttachmentLockInfo getLock(ContentEntityObject ceo, String filename) throws LockpointAttachmentNotFoundException {
        try (ProfilingSpan getLockByFilename = Profiler.startNestedSpan("LockService#getLockByFileName")) {
            if (ceo == null)
                throw new LockpointAttachmentNotFoundException("Cannot getLock() for a null ceo");
            if (filename == null)
                throw new LockpointAttachmentNotFoundException("Cannot getLock() for a null filename");
            Attachment attachment;
            try (ProfilingSpan getAttachment = Profiler.startNestedSpan("LockService#getLockByFileName-getAttachment")) {
                attachment = attachmentManager.getAttachment(ceo, filename);
            }
            if (attachment == null) {
                throw new LockpointAttachmentNotFoundException("Cannot find attachment named " + filename + " on CEO " + ceo.getId());
            } else {
                return getLock(attachment);
            }
        }
    }

    @Nonnull
    @SneakyThrows
    public AttachmentLockInfo getLock(Attachment attachment) throws LockpointAttachmentNotFoundException {
        try (ProfilingSpan getLock = Profiler.startNestedSpan("LockService#getLock")) {
            if (attachment == null) {
                throw new LockpointAttachmentNotFoundException("Cannot getLock() for a null attachment");
            }

            // Locks are kept against the latest version's id, so asking with an older version
            // resolves to the same lock.
            if (!attachment.isLatestVersion()) {
                Versioned latestVersion = attachment.getLatestVersion();
                if (!(latestVersion instanceof Attachment)) {
                    throw new IllegalStateException("The latest version of an attachment must be an attachment: " + latestVersion);
                }
                attachment = (Attachment) latestVersion;
            }

            LockModel lockModel = lockDao.get(activeObjects, attachment.getId());
            // No stored row means no lock. This fresh model is not persisted until it is saved.
            if (lockModel == null) {
                lockModel = new LockModel(attachment.getId(), attachment.getSpace().getId());
            }

            return new AttachmentLockInfo(attachment, lockModel);
        }
    }

    /**
     * Returns null when the attachment no longer exists. Callers filter these out, so locks on
     * removed attachments are hidden, not deleted.
     */
    private AttachmentLockInfo toAttachmentLock(LockModel model) {
        Attachment attachment = attachmentManager.getAttachment(model.getAttachmentId());
        if (attachment != null) {
            return new AttachmentLockInfo(attachment, model);
        }
        return null;
    }

    public List<AttachmentLockInfo> getLockedAttachmentsForSpace(Space space) {
        List<LockModel> inSpace = lockDao.getInSpace(activeObjects, space.getId());
        return inSpace.stream()
                .map(this::toAttachmentLock)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    public List<AttachmentLockInfo> getAllLocks() {
        try (ProfilingSpan getAllLocks = Profiler.startNestedSpan("LockService#getAllLocks")) {
            final List<LockModel> all = lockDao.getAll(activeObjects);
            return all.stream()
                    .map(this::toAttachmentLock)
                    .filter(Objects::nonNull)
                    .sorted(LockSorters.DEFAULT_ORDER)
                    .collect(Collectors.toList());
        }
    }

    public void lock(AttachmentLockInfo lockInfo, ConfluenceUser user, boolean lockWithWebDav) {
        if (user == null)
            throw new IllegalArgumentException("Anonymous users may not lock attachments");
        // The stored owner is the user key, not the username. The lock time is the current time in
        // epoch milliseconds.
        lock(lockInfo, user.getKey().getStringValue(), lockWithWebDav, System.currentTimeMillis());
    }

    public void lock(AttachmentLockInfo lockInfo, String username, boolean lockWithWebDav, long lockTime) {
        LockModel model = lockInfo.getLockModel();
        model.setLocked(true);
        model.setOwner(username);
        model.setLockedDate(lockTime);
        model.setLockedWithWebDav(lockWithWebDav);
        // The space id is refreshed from the attachment on every save, so getInSpace finds the
        // lock under the attachment's current space.
        model.setSpaceId(lockInfo.getSpace().getId());
        lockDao.save(activeObjects, model);
    }

    public void unlock(AttachmentLockInfo lockInfo) {
        long attachmentId = lockInfo.getAttachmentId();
        Space space = lockInfo.getSpace();
        lockDao.delete(activeObjects, lockInfo.getAttachmentId());
        // Replacing the model keeps lockInfo consistent with the deleted row for any further calls
        // on it.
        lockInfo.setLockModel(new LockModel(attachmentId, space.getId()));
    }

    /**
     * Saves a Lock Model
     *
     * @param lockModel the model to store
     */
    public void saveModel(LockModel lockModel) {
        // An unlocked model deletes the stored lock rather than saving it.
        lockDao.save(activeObjects, lockModel);
    }

    /**
     * Retrieves the state of warning mail from the lock model
     *
     * @param lockInfo attachment locking info
     * @return whether the attachment is locked and the warning mail was already sent
     */
    public boolean getSentWarningMail(AttachmentLockInfo lockInfo) {
        return lockInfo.getLockModel().isLocked() && lockInfo.getLockModel().isSentWarningEmail();
    }

    /**
     * Stores whether the warning mail was sent. Does nothing if the attachment is not locked.
     *
     * @param lockInfo attachment locking info
     */
    public void setSentWarningMail(AttachmentLockInfo lockInfo, boolean warning) {
        // nothing to record for an attachment that isn't locked
        if (!lockInfo.getLockModel().isLocked()) {
            return;
        }

        LockModel model = lockInfo.getLockModel();
        model.setSentWarningEmail(warning);
        model.setSpaceId(lockInfo.getSpace().getId());

        // Saving an unlocked model would delete the row, which is why the check above returns
        // early.
        lockDao.save(activeObjects, model);
    }

    /**
     * Appends new notification to existing list of notification
     * @param lockInfo - info about attachment to use
     * @param notification - String to be added as new entry
     */
    public void addNotification(AttachmentLockInfo lockInfo, String notification) {
        LockModel model = lockInfo.getLockModel();
        String content = model.getNotifications();
        // Blank counts as an empty list, so no leading separator is written. Duplicates are not
        // checked, so an entry added twice is stored twice.
        if (StringUtils.isBlank(content)) {
            content = notification;
        } else {
            // A notification that contains the separator becomes several entries. Adding "b,c" to
            // "a" stores "a,b,c", which later matches "b" and "c" separately.
            content = content + notificationSeparator + notification;
        }
        model.setNotifications(content);
        model.setSpaceId(lockInfo.getSpace().getId());

        // If the attachment isn't locked, this save deletes the row and the notification is not
        // kept.
        lockDao.save(activeObjects, model);
    }

    /**
     * Check if given notification is already registered
     * @param lockInfo - info about attachment to use
     * @param notification - string to search for
     * @return - true if found, false if not
     */
    public boolean notificationListContains(AttachmentLockInfo lockInfo, String notification) {
        LockModel model = lockInfo.getLockModel();
        String content = model.getNotifications();
        if (StringUtils.isBlank(content)) {
            return false;
        }
        // split by the separator
        String[] split = content.split(notificationSeparator);
        // check if one of individual entries matches
        for (String item: split) {
            // Exact, case-sensitive match against each entry.
            if (item.equals(notification)) {
                return true;
            }
        }
        // if not found
        return false;
    }

    /**
     * Remove existing notification
     * @param lockInfo - info about attachment to use
     * @param notification - which notification to remove
     */
    public void removeNotification(AttachmentLockInfo lockInfo, String notification) {
        LockModel model = lockInfo.getLockModel();
        String content = model.getNotifications();
        // if there are no notifications, there is nothing to remove
        if (StringUtils.isBlank(content)) {
            return;
        }
        // split by the separator
        String[] split = content.split(notificationSeparator);
        List<String> replacement = new ArrayList<String>();
        // for each element in array
        for (String item: split) {
            // if they are not that one
            if (!item.equals(notification)) {
                // keep it
                replacement.add(item);
            }
        }
        // concatenate what is left
        String newNotifications = String.join(notificationSeparator, replacement);
        // if anything is left
        if (newNotifications.length()>0) {
            // set what remains to notification list
            model.setNotifications(newNotifications);
        } else {
            // otherwise set null
            model.setNotifications(null);
        }
        // use space and store data
        model.setSpaceId(lockInfo.getSpace().getId());
        lockDao.save(activeObjects, model);
    }
}
