package com.normevio.lockpoint.activeobjects.services;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.Versioned;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import com.normevio.lockpoint.AttachmentLock;
import com.normevio.lockpoint.LockComparators2;
import com.normevio.lockpoint.Profiler;
import com.normevio.lockpoint.ProfilingSpan;
import com.normevio.lockpoint.TextUtil;
import com.normevio.lockpoint.activeobjects.daos.LockDao;
import com.normevio.lockpoint.activeobjects.exceptions.LockpointAttachmentNotFoundException;
import com.normevio.lockpoint.activeobjects.models.LockModel;
import com.normevio.lockpoint.services.LockpointAttachmentService;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Pairs Confluence attachments with stored LockModel rows to build AttachmentLock objects. An
 * attachment with no row gets a fresh model that counts as unlocked.
 */
@Component
public class LockService
{
    private static final Logger logger = LoggerFactory.getLogger(LockService.class);

    private final LockDao lockDao;
    private final ActiveObjects activeObjects;
    private final LockpointAttachmentService attachmentService;
    /**
     * Stored notification lists are joined with this value and split on it. Changing it means
     * lists saved with the old value no longer split into separate entries. split treats it as a
     * regular expression.
     */
    public static String separator = ",";

    @Inject
    public LockService(LockDao lockDao, ActiveObjects activeObjects, LockpointAttachmentService attachmentService)
    {
        this.lockDao = lockDao;
        this.activeObjects = activeObjects;
        this.attachmentService = attachmentService;
    }

    @Nonnull
    public AttachmentLock getLock(long attachmentId) throws LockpointAttachmentNotFoundException
    {
        try (ProfilingSpan ps = Profiler.start("LockService#getLockById")) {
            Attachment attachment;
            try (ProfilingSpan psa = Profiler.start("LockService#getLockById-getAttachment")) {
                attachment = attachmentService.getAttachmentById(attachmentId);
            }

            if (attachment == null)
            {
                throw new LockpointAttachmentNotFoundException("Cannot find attachmentId " + attachmentId);
            }

            return getLock(attachment);
        }
    }

    /**
     * SneakyThrows lets the checked LockpointAttachmentNotFoundException escape without a throws
     * clause.
     */
    @Nonnull
    @SneakyThrows
    public AttachmentLock getLock(ContentEntityObject ceo, String fileName)
    {
        try (ProfilingSpan ps = Profiler.start("LockService#getLockByFileName")) {
            if (ceo == null)
            {
                throw new LockpointAttachmentNotFoundException("Cannot getLock() for a null ceo");
            }

            if (fileName == null)
            {
                throw new LockpointAttachmentNotFoundException("Cannot getLock() for a null filename");
            }

            Attachment attachment;
            try (ProfilingSpan psa = Profiler.start("LockService#getLockByFileName-getAttachment")) {
                attachment = attachmentService.getAttachmentByFilename(ceo, fileName);
            }

            if (attachment == null)
            {
                throw new LockpointAttachmentNotFoundException("Cannot find attachment named " + fileName + " on CEO " + ceo.getId());
            }

            return getLock(attachment);
        }
    }

    @Nonnull
    @SneakyThrows
    public AttachmentLock getLock(Attachment attachment)
    {
        try (ProfilingSpan ps = Profiler.start("LockService#getLock")) {
            if (attachment == null)
            {
                throw new LockpointAttachmentNotFoundException("Cannot getLock() for a null attachment");
            }

            // Locks are keyed by the latest version's id. An older version is swapped for the
            // latest before lookup, so every version of a file resolves to the same lock.
            if (!attachment.isLatestVersion())
            {
                Versioned versioned = attachment.getLatestVersion();

                if (versioned instanceof Attachment)
                {
                    attachment = (Attachment) versioned;
                }
                else
                {
                    throw new IllegalStateException("The latest version of an attachment must be an attachment: " + versioned);
                }
            }

            LockModel lockModel = lockDao.get(activeObjects, attachment.getId());

            // No stored row means the attachment is unlocked. The new model is not saved here;
            // only lock and the other save paths persist it.
            if (lockModel == null)
            {
                lockModel = new LockModel(attachment.getId(), attachment.getSpace().getId());
            }

            return new AttachmentLock(attachment, lockModel);
        }
    }

    /**
     * Builds an AttachmentLock from a lockModel.
     * <p>
     * A null will be returned if the lockModel is no longer associated with an Attachment
     *
     * @param lockModel the model to build the AttachmentLock from
     * @return the attachmentLock (may be null)
     */
    private AttachmentLock buildLock(LockModel lockModel)
    {
        // The attachment may have been deleted since the lock was stored. Callers drop the
        // resulting null.
        Attachment attachment = attachmentService.getAttachmentById(lockModel.getAttachmentId());

        if (attachment != null)
        {
            return new AttachmentLock(attachment, lockModel);
        }
        else
        {
            return null;
        }
    }

    /**
     * return a list of locked AttachmentLocks for a space
     *
     * @param space to return locks for
     * @return a list of AttachmentLocks that are currently locked (exclude newly attached unlocked attachments)
     */
    public List<AttachmentLock> getLockedAttachmentsForSpace(Space space)
    {
        // Only rows stored under this space id are read. Rows whose attachment no longer exists
        // are dropped.
        List<LockModel> lockModels = lockDao.getInSpace(activeObjects, space.getId());
        return lockModels.stream()
                .map(this::buildLock)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * returns a list of AttachmentLocks for all locks in the system
     *
     * @return the locks in the system
     */
    public List<AttachmentLock> getAllLocks()
    {
        try (ProfilingSpan ps = Profiler.start("LockService#getAllLocks")) {
            List<LockModel> lockModels = lockDao.getAll(activeObjects);
            // Nulls are filtered before sorting, so the comparator never receives a null lock.
            return lockModels.stream()
                    .map(this::buildLock)
                    .filter(Objects::nonNull)
                    .sorted(LockComparators2.DEFAULT_ORDER)
                    .collect(Collectors.toList());
        }
    }

    /**
     * lock the attachmentLock for user.
     *
     * @param attachmentLock the attachment to lock
     * @param user           the user to lock the attachment for. Anonymous users are not permitted
     * @param webDav         whether the lock was locked by a WebDav client.
     */
    public void lock(AttachmentLock attachmentLock, ConfluenceUser user, boolean webDav)
    {
        if (user != null)
        {
            // The owner is stored as the user key string, and the lock time is now in epoch
            // milliseconds.
            lock(attachmentLock, user.getKey().getStringValue(), webDav, System.currentTimeMillis());
        }
        else
        {
            throw new IllegalArgumentException("Anonymous users may not lock attachments");
        }
    }

    /**
     * Locks the attachment for the given owner at the given date.
     * <p>
     * The {@link #lock(AttachmentLock, ConfluenceUser, boolean)} method
     * accepts a {@link ConfluenceUser} object and automatically fills the 'lockedDate'
     */
    public void lock(AttachmentLock attachmentLock, String owner, boolean lockedWithWebDav, long lockedDate)
    {
        // Mutates the model held by attachmentLock, so the caller's object shows the lock without
        // a reload.
        LockModel lockModel = attachmentLock.getLockModel();
        lockModel.setLocked(true);
        lockModel.setOwner(owner);
        lockModel.setLockedDate(lockedDate);
        lockModel.setLockedWithWebDav(lockedWithWebDav);
        // The space id is taken from the attachment on every save, not kept from the model.
        lockModel.setSpaceId(attachmentLock.getSpace().getId());
        lockDao.save(activeObjects, lockModel);
    }

    /**
     * unlock the attachmentLock.  The lock will be removed from the data store.
     *
     * @param attachmentLock the attachmentLock to remove the lock from
     */
    public void unlock(AttachmentLock attachmentLock)
    {
        // Ids are read before the delete. The lock then gets a fresh, unsaved model, so later
        // calls on the same object see it as unlocked.
        long oldAttachmentId = attachmentLock.getAttachmentId();
        Space oldSpace = attachmentLock.getSpace();

        lockDao.delete(activeObjects, attachmentLock.getAttachmentId());
        attachmentLock.setLockModel(new LockModel(oldAttachmentId, oldSpace.getId()));
    }

    /**
     * Saves a lock model.
     */
    public void saveModel(LockModel lockModel)
    {
        lockDao.save(activeObjects, lockModel);
    }

    /**
     * Return whether an unlock warning email was sent for an AttachmentLock.
     * Also returns false if the attachmentLock isn't locked
     *
     * @param attachmentLock to check the sentWarning email status for
     * @return true if the a warning email has been sent since the document was locked
     */
    public boolean getSentWarningMail(AttachmentLock attachmentLock)
    {
        // The warning flag only counts while locked, so a stale flag on an unlocked model reads as
        // false.
        if (attachmentLock.getLockModel().isLocked())
        {
            return attachmentLock.getLockModel().isSentWarningEmail();
        }
        else
        {
            return false;
        }
    }

    /**
     * Marks an AttachmentLock as having/not having a pending warning email.  This doesn't apply to unlocked attachments, so if
     * an attempt is made to change  warning status on an unlock attachmentLock the call is ignored, and nothing happens.
     *
     * @param attachmentLock to change
     * @param status         true if mail was sent, false if mail hasn't been sent
     */
    public void setSentWarningMail(AttachmentLock attachmentLock, boolean status)
    {
        // Unlocked locks are left untouched and nothing is saved.
        if (!attachmentLock.getLockModel().isLocked())
        {
            return;
        }
        LockModel lockModel = attachmentLock.getLockModel();
        lockModel.setSentWarningEmail(status);
        lockModel.setSpaceId(attachmentLock.getSpace().getId());
        lockDao.save(activeObjects, lockModel);
    }

    public void addNotification(AttachmentLock attachmentLock, String user)
    {
        LockModel lockModel = attachmentLock.getLockModel();
        String notificationsList = lockModel.getNotifications();

        // A blank list starts with the user alone, which avoids a leading separator. For example,
        // adding b to "a" gives "a,b". Duplicates are not checked, so adding a user twice stores
        // them twice.
        if (TextUtil.isBlank(notificationsList))
        {
            notificationsList = user;
        }
        else
        {
            notificationsList = notificationsList + separator + user;
        }

        lockModel.setNotifications(notificationsList);
        lockModel.setSpaceId(attachmentLock.getSpace().getId());
        lockDao.save(activeObjects, lockModel);
    }

    public boolean notificationListContains(AttachmentLock attachment, String user)
    {
        LockModel lockModel = attachment.getLockModel();

        String list = lockModel.getNotifications();
        if (TextUtil.isBlank(list))
        {
            return false;
        }

        String[] parts = list.split(separator);
        for (String part : parts)
        {
            // Entries match exactly and case-sensitively, with no trimming.
            if (part.equals(user))
            {
                return true;
            }
        }
        return false;
    }

    public void removeNotification(AttachmentLock attachmentLock, String user)
    {
        LockModel lockModel = attachmentLock.getLockModel();

        String list = lockModel.getNotifications();
        if (TextUtil.isBlank(list))
        {
            return;
        }

        String[] parts = list.split(separator);
        List<String> checkemails = new ArrayList<>();
        // Every occurrence of the user is removed. For example, removing a from "a,b,a" gives "b".
        for (String part : parts)
        {
            if (!part.equals(user))
            {
                checkemails.add(part);
            }
        }

        String resultlist = String.join(separator, checkemails);

        // An emptied list is stored as null rather than an empty string.
        resultlist = resultlist.length() > 0 ? resultlist : null;
        lockModel.setNotifications(resultlist);
        lockModel.setSpaceId(attachmentLock.getSpace().getId());
        lockDao.save(activeObjects, lockModel);
    }
}
