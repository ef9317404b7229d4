/*
 * Runs as a scheduled job that looks at the locks returned by the lock service and, based on each
 * lock's age and its space's timeouts, either forces an unlock or sends a one-time warning email.
 * runJob wraps processLocks. processLocks stops unless final initialisation has run and
 * checkLicense passes. It then loads all locks in one transaction and evaluates each lock in a
 * transaction of its own, so one failing lock does not stop the rest. evaluateLock works out the
 * timeouts, repairs a stale space id on the lock record, and picks the unlock or warning branch;
 * sendTemplatedEmail validates the owner and queues the mail.
 */
package com.normevio.lockpoint.modules.jobs;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.normevio.lockpoint.ProfilingSpan;
import com.normevio.lockpoint.Profiler;
import com.normevio.lockpoint.AttachmentLockInfo;
import com.normevio.lockpoint.LicenseMessage;
import com.normevio.lockpoint.activeobjects.models.LockModel;
import com.normevio.lockpoint.activeobjects.models.Template;
import com.normevio.lockpoint.activeobjects.services.LockService;
import com.normevio.lockpoint.licensing.LicenseManagerReason;
import com.normevio.lockpoint.licensing.SimpleLicenseManager;
import com.normevio.lockpoint.lifecycle.PluginState;
import com.normevio.lockpoint.lifecycle.StartupAndShutdown;
import com.normevio.lockpoint.locks.LockHelper;
import com.normevio.lockpoint.locks.LockManager;
import com.normevio.lockpoint.mail.MailHelper;
import com.normevio.lockpoint.mail.MailQueueItemFromContent;
import com.normevio.lockpoint.model.EmailTemplate;
import com.normevio.lockpoint.rest.transport.SpaceTimeoutsTransport;
import com.normevio.lockpoint.settings.SpaceAttributesManager;
import com.normevio.lockpoint.util.DateHelper;
import com.normevio.lockpoint.util.NullAcceptingDateFormat;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.apache.commons.lang.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Examine locks and unlock them if necessary.
 *
 */
@Component
public class AutomaticUnlockJob implements JobRunner {

    /** General logger for this object */
    private static final Logger logger = LoggerFactory.getLogger(AutomaticUnlockJob.class);

    /**
     * Read to skip runs before final initialisation, and in checkLicense to decide whether
     * Lockpoint functions must be disabled.
     */
    private final PluginState pluginState;
    /**
     * Used only by checkLicense, to disable Lockpoint functions when the license status is not OK.
     */
    private final StartupAndShutdown startupAndShutdown;
    /**
     * Wraps both the bulk lock fetch and each per-lock evaluation, so each lock's database updates
     * are grouped in a transaction of their own.
     */
    private final TransactionTemplate transactionTemplate;
    private final SpaceManager spaceManager;
    /**
     * Supplies per-space enablement, the warning and unlock timeouts in hours, and the email
     * templates.
     */
    private final SpaceAttributesManager spaceAttributesManager;
    private final SimpleLicenseManager licenseManager;
    private final DateHelper dateHelper;
    private final UserAccessor userAccessor;

    private final MailHelper mailHelper;

    private final LockManager lockManager;

    /**
     * Reads all locks and persists both the space id corrections and the warning-sent flag.
     */
    private final LockService lockService;
    private final LockHelper lockHelper;

    /**
     * Constructor for injecting dependencies.
     */
    @Inject
    public AutomaticUnlockJob(StartupAndShutdown startupAndShutdown,
                              PluginState pluginState,
                              @ComponentImport TransactionTemplate transactionTemplate,
                              @ComponentImport SpaceManager spaceManager,
                              SpaceAttributesManager spaceAttributesManager,
                              SimpleLicenseManager licenseManager,
                              DateHelper dateHelper,
                              UserAccessor userAccessor,
                              MailHelper mailHelper,
                              LockManager lockManager,
                              LockService lockService, LockHelper lockHelper) {
        this.startupAndShutdown = startupAndShutdown;
        this.pluginState = pluginState;
        this.transactionTemplate = transactionTemplate;
        this.spaceManager = spaceManager;
        this.spaceAttributesManager = spaceAttributesManager;
        this.licenseManager = licenseManager;
        this.dateHelper = dateHelper;
        this.userAccessor = userAccessor;
        this.mailHelper = mailHelper;
        this.lockManager = lockManager;
        this.lockService = lockService;

        this.lockHelper = lockHelper;
    }

    /**
     * The actual job that will be run (a cron job).
     *
     * @param jobRunnerRequest not used in this case
     * @return a job response
     */
    @Nullable
    @Override
    public JobRunnerResponse runJob(JobRunnerRequest jobRunnerRequest) {
        logger.debug("Cron job running");
        // Any Throwable from processLocks is caught and logged here, so a failure never escapes to
        // the scheduler.
        try (ProfilingSpan ignored = Profiler.startSpan("Lockpoint AutomaticUnlockJob")) {
            processLocks();
        } catch (Throwable e) {
            logger.error("Lockpoint automatic unlock job failed to complete", e);
        }

        logger.debug("Cron job finished");
        // Success is returned even when processLocks failed; such failures show up only in the
        // log.
        return JobRunnerResponse.success();
    }

    /**
     * If the plugin is enabled and licensed, fetch all locks and evaluate each one
     * whose space has Lockpoint enabled, each within its own transaction.
     */
    private void processLocks() {
        // Locks are not touched until the plugin's final initialisation is done, and the license
        // is not checked either; the run just ends.
        if (!pluginState.getFinalInitPerformed()) {
            logger.debug("We are not yet enabled, so skipping this cron execution.");
            return;
        }


        try (ProfilingSpan ignored = Profiler.startNestedSpan("AutomaticUnlockJob:testLicense")) {
            // A failed license check ends the run; checkLicense may also have disabled Lockpoint
            // functions as a side effect.
            if (!checkLicense()) {
                return;
            }
        }

        List<AttachmentLockInfo> locks;
        try (ProfilingSpan ignored = Profiler.startNestedSpan("AutomaticUnlockJob:getAllLocks")) {
            // All locks are loaded inside one transaction before iteration starts; if that fails,
            // nothing is evaluated in this run.
            locks = transactionTemplate.execute(lockService::getAllLocks);
        } catch (Throwable throwable) {
            logger.error("Error fetching list of locks inside transaction", throwable);
            return;
        }

        // Cache of the last space looked up; the lookup is skipped only when the previous lock had
        // the same space id, so it saves work when locks arrive grouped by space.
        Space space = null;

        try (ProfilingSpan ignored = Profiler.startNestedSpan("AutomaticUnlockJob:iterateLocks")) {
            for (AttachmentLockInfo attachmentLockInfo : locks) {


                // The id of the attachment's space, compared with the cached space below.
                long lockSpaceId = attachmentLockInfo.getAttachment().getSpace().getId();


                //grab the space for the attachment, reusing the previous one if it matches
                try (ProfilingSpan ignored1 = Profiler.startNestedSpan("AutomaticUnlockJob:getSpaces")) {
                    // Example: for locks in spaces 5, 5, 7, the space is fetched for the first
                    // lock, reused for the second and fetched again for the third.
                    if ((space == null) || (space.getId() != lockSpaceId)) {
                        space = spaceManager.getSpace(attachmentLockInfo.getSpace().getId());
                    }
                }

                // Copied into an effectively final local because the lambda below cannot capture
                // the reassigned space variable.
                final Space spaceForLock = space;

                try (ProfilingSpan ignored1 = Profiler.startNestedSpan("AutomaticUnlockJob:testEnabledInTransaction")) {
                    // Each lock gets its own transaction; the integer the lambda returns is
                    // discarded.
                    transactionTemplate.execute(() -> {
                        // Locks in spaces with Lockpoint disabled are skipped with no timeout
                        // checks, emails or updates.
                        if (!spaceAttributesManager.isLockpointEnabledInSpace(spaceForLock)) {
                            return 0;
                        }



                        try (ProfilingSpan ignored2 = Profiler.startNestedSpan("AutomaticUnlockJob:evaluateOneLockWithinTransaction")) {
                            evaluateLock(spaceForLock, attachmentLockInfo);
                        }

                        return 0;
                    });
                } catch (Throwable throwable) {
                    // An exception from one lock is logged and the loop carries on with the next
                    // lock.
                    logger.error("Could not evaluate attachment for unlock: " + attachmentLockInfo, throwable);
                }
            }
        }

    }

    /**
     * Decides for one lock, inside the caller's transaction, whether to force an unlock or send a
     * warning. The unlock branch takes precedence, and the warning branch is not entered again
     * once the lock model's sent-warning flag has been set.
     */
    private void evaluateLock(Space space, AttachmentLockInfo attachmentLockInfo) {
        //time to force an unlock or send warning email
        logger.debug("Begin evaluating attachment {} for potential unlock requirements", attachmentLockInfo);
        // Captured once so both timeout comparisons use the same instant.
        long currentTime = System.currentTimeMillis();

        final long warnTimeout;
        final long unlockTimeout;

        try (ProfilingSpan ignored = Profiler.startNestedSpan("AutomaticUnlockJob:getTimeoutsForSpace")) {
            final SpaceTimeoutsTransport spaceTimeouts = this.spaceAttributesManager.getTimeoutsForSpace(space);

            //convert from hours into milliseconds
            warnTimeout = DateUtils.MILLIS_PER_HOUR * spaceTimeouts.getWarningTimeout();
            // Example: a warning timeout of 24 and an unlock timeout of 48 hours become 86,400,000
            // and 172,800,000 ms; a value of zero turns off the matching check below.
            unlockTimeout = DateUtils.MILLIS_PER_HOUR * spaceTimeouts.getUnlockTimeout();
        }

        //get the expiration date
        final Date lockDate = lockHelper.getLockDate(attachmentLockInfo);
        // Without a lock date no age can be computed, so the lock is left unchanged and only a
        // warning is logged.
        if (lockDate == null) {
            logger.warn("Found invalid lock date for attachment {}", attachmentLockInfo);
            return;
        }

        long lockTime = lockDate.getTime();

        Attachment attachment = attachmentLockInfo.getAttachment();

        ContentEntityObject container = attachment.getContainer();

        // A lock whose container is null counts as not deleted, so emails are still attempted for
        // it.
        boolean pageIsDeleted = (container != null) && container.isDeleted();

        // The time when the forced unlock becomes due, passed to both email types as the
        // expirationDate parameter. Example: a lock taken at 09:00 with a 48-hour unlock timeout
        // is due at 09:00 two days later.
        final Date expirationDate = new Date(lockTime + unlockTimeout);

        // The owner may be null at this point; sendTemplatedEmail looks the owner up again and
        // stops if it is null.
        final ConfluenceUser lockOwnerUser = lockHelper.getLockOwnerUser(attachmentLockInfo);

        final NullAcceptingDateFormat dateFormat = dateHelper.getDateTimeFormatForUser(lockOwnerUser);

        long attachmentSpaceId = attachmentLockInfo.getAttachment().getSpace().getId();
        // The space id stored on the lock record can differ from the attachment's actual space,
        // for example after the parent page moves.
        long recordedSpaceId = attachmentLockInfo.getLockModel().getSpaceId();

        //if the space of the attachment does not match the space recorded for the lock
        if (attachmentSpaceId != recordedSpaceId) {
            Long pageId = container != null ? container.getId() : null;
            logger.debug("Housekeeping: attachmentId {} was recorded as being in space {}, but it actually belongs to " +
                            "space {}, so we are rewriting its metadata. This is normal if its parent, page {}, was " +
                            "moved to a new space.",
                    attachment.getId(),
                    recordedSpaceId,
                    attachmentSpaceId,
                    pageId);
            //rewrite the space id in the database
            LockModel lockModel = attachmentLockInfo.getLockModel();

            // Only the space id is changed and saved; the evaluation then continues with the same
            // lock.
            lockModel.setSpaceId(attachmentSpaceId);

            lockService.saveModel(lockModel);
        }

        // A zero unlock timeout turns off forced unlocking for the space. The comparison is
        // strict: with lockTime 1,000 and unlockTimeout 500, a run at 1,500 does nothing and a run
        // at 1,501 unlocks.
        if ((unlockTimeout != 0) && (currentTime > lockTime + unlockTimeout)) {


            logger.debug("Forcing the unlock of attachment {}", attachmentLockInfo);

            //The attachment's parent page is deleted.
            if (pageIsDeleted) {
                // Locks on deleted pages are still unlocked; only the email is skipped.
                logger.debug("Attachment belongs to a deleted page, so unlock email will not be sent for: {}", attachmentLockInfo);
            } else {
                try (ProfilingSpan ignored = Profiler.startNestedSpan("AutomaticUnlockJob:sendEmail:unlock")) {

                    // The template is chosen per space and for the lock owner, and its subject and
                    // body are passed on unchanged.
                    final EmailTemplate emailTemplate = spaceAttributesManager.getTemplateForSpace(space,
                            Template.Type.UNLOCK,
                            lockOwnerUser);

                    sendTemplatedEmail(attachmentLockInfo, expirationDate, emailTemplate.getSubject(), emailTemplate.getBody(), dateFormat);
                }
            }

            logger.debug("Unlocking within transaction");
            try (ProfilingSpan ignored = Profiler.startNestedSpan("AutomaticUnlockJob:doUnlock")) {
                // The unlock happens whether or not an email was sent, and only after any email
                // has been queued from this lock's data.
                lockManager.unlockSystem(attachmentLockInfo);
            }
        } else if ((warnTimeout != 0) && (currentTime > lockTime + warnTimeout)
                && !attachmentLockInfo.getLockModel().isSentWarningEmail()) {
            //The attachment's parent page is deleted.
            if (pageIsDeleted) {
                // For deleted pages no warning is sent, but the flag below is still set, so later
                // runs skip the warning branch for this lock.
                logger.debug("Attachment belongs to a deleted page, so warning email will not be sent for: {}", attachmentLockInfo);
            } else {
                try (ProfilingSpan ignored = Profiler.startNestedSpan("AutomaticUnlockJob:sendEmail:warning")) {


                    // Example: with a 24-hour warning and a 48-hour unlock timeout, a 30-hour-old
                    // lock reaches this point; at 50 hours the unlock branch is taken instead.
                    logger.debug("Sending an unlock warning for attachment {}", attachmentLockInfo);
                    final EmailTemplate emailTemplate;
                    try (ProfilingSpan ignored1 = Profiler.startNestedSpan("AutomaticUnlockJob:sendEmail:warning:getTemplate")) {

                        emailTemplate = spaceAttributesManager.getTemplateForSpace(space,
                                Template.Type.WARNING,
                                lockOwnerUser);
                    }

                    sendTemplatedEmail(attachmentLockInfo, expirationDate, emailTemplate.getSubject(),
                            emailTemplate.getBody(), dateFormat);
                }

            }
            try (ProfilingSpan ignored = Profiler.startNestedSpan("AutomaticUnlockJob:updateWarning")) {

                logger.debug("Marking as having warning email sent in database");
                // Set after the email attempt whether or not a mail went out, including when
                // sendTemplatedEmail returned early because the owner was missing, deactivated or
                // had no address.
                lockService.setSentWarningMail(attachmentLockInfo, true);
            }
        }

        logger.debug("Finished evaluating attachment {} for potential unlock requirements", attachmentLockInfo);
    }

    /**
     * Queues one templated email to the lock owner. It stops with a logged warning if the owner
     * cannot be found, is deactivated or has no email address. The Velocity context parameters
     * added here are available to the subject and body templates.
     */
    private void sendTemplatedEmail(AttachmentLockInfo attachmentLockInfo, Date expirationDate,
                                    String subject, String body, NullAcceptingDateFormat dateFormat) {
        try (ProfilingSpan ignored1 = Profiler.startNestedSpan("AutomaticUnlockJob:sendTemplatedEmail")) {
            ConfluenceUser lockingUser;
            try (ProfilingSpan ignored2 = Profiler.startNestedSpan("AutomaticUnlockJob:sendTemplatedEmail:getLockOwnerUser")) {
                // Looked up again rather than passed in, even though evaluateLock already resolved
                // the same owner.
                lockingUser = lockHelper.getLockOwnerUser(attachmentLockInfo);
            }
            if (lockingUser == null) {
                logger.warn("Could not find owner '{}' of locked attachment {}",
                        lockHelper.getLockOwnerDisplayName(attachmentLockInfo),
                        attachmentLockInfo.getAttachment());
                return;
            }

            try (ProfilingSpan ignored2 = Profiler.startNestedSpan("AutomaticUnlockJob:sendTemplatedEmail:isDeactivated")) {
                if (userAccessor.isDeactivated(lockingUser)) {
                    //Deactivated users only get a warning in the logs; no email is sent
                    logger.warn("User {} of locked attachment {} is deactivated; no email sent", lockingUser.getName(), attachmentLockInfo.getAttachment());
                    return;
                }
            }

            final String email = lockingUser.getEmail();

            // Both null and zero-length addresses are rejected.
            if ((email == null) || (email.length() == 0)) {
                logger.warn("Could not send Cenote Lockpoint notification to user {} because the user's email address was empty.", lockingUser.getFullName());
                return;
            }

            MailQueueItemFromContent mailQueueItem = new MailQueueItemFromContent(lockingUser, body, subject);

            Attachment attachment = attachmentLockInfo.getAttachment();
            Long lockedDate = attachmentLockInfo.getLockModel().getLockedDate();

            // Passes the attachment, the stored lock date, the owner's date format and the owner's
            // display name to the shared helper that fills in the common template parameters.
            mailHelper.addAttachmentBaseVelocityContext(mailQueueItem,
                    attachment,
                    lockedDate,
                    dateFormat,
                    lockHelper.getLockOwnerDisplayName(attachmentLockInfo));

            // expirationDate is the one parameter specific to this job: the lock time plus the
            // unlock timeout, formatted for the owner.
            mailQueueItem.addVelocityContextParam("expirationDate", dateFormat.format(expirationDate));

            logger.debug("Queueing email for {} for attachment {}", lockingUser.getFullName(), attachmentLockInfo.getAttachment());

            try (ProfilingSpan ignored2 = Profiler.startNestedSpan("AutomaticUnlockJob:sendTemplatedEmail:queueEmail")) {
                mailHelper.sendEmail(mailQueueItem);
            }
        }
    }



    /**
     * Tests the license status; if it is not ok and the plugin is enabled, the
     * Lockpoint functions are disabled.
     *
     * @return true if the license is ok.
     */
    private boolean checkLicense() {

        final LicenseMessage status = this.licenseManager.getLicenseStatus(Locale.getDefault(), true);
        // Any reason other than ALMR_OK counts as a failed license check.
        if (status.getReason() != LicenseManagerReason.ALMR_OK) {
            logger.warn("Plugin not yet activated: cron job standing down!");
            // Disabling is attempted only once final initialisation has run; an error from it is
            // logged and the check still reports failure.
            if (pluginState.getFinalInitPerformed()) {
                try {
                    startupAndShutdown.disableLockpointFunctions();
                } catch (Exception disableEx) {
                    logger.error("Error disabling plugin", disableEx);
                }
            }
            return false;
        }

        // Reached only when the license is OK, so the expiration check runs on each licensed
        // scheduled run.
        this.licenseManager.checkForLicenseExpiration(Boolean.TRUE);

        return true;
    }


}
