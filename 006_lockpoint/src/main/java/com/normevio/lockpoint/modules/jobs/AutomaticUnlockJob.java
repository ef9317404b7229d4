/*
 * Scheduled job that walks each lock returned by the lock service, force-unlocking those held past
 * their space's unlock timeout and emailing a one-time warning to owners of those past the warning
 * timeout. runJob wraps processAllLocks in a root profiling span; processAllLocks checks plugin
 * initialisation and the license, reads all locks in one transaction, then evaluates each lock in
 * its own transaction via evaluateLock. evaluateLock derives the timeouts, repairs a stale
 * recorded space id, and either unlocks or warns, calling sendTemplatedEmail for the owner's mail.
 * All state lives in the injected services; the job's own fields are final and set once.
 */
package com.normevio.lockpoint.modules.jobs;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.normevio.lockpoint.AttachmentLock;
import com.normevio.lockpoint.LicenseCheckResult;
import com.normevio.lockpoint.ProfilingSpan;
import com.normevio.lockpoint.Profiler;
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
import com.normevio.lockpoint.services.LockpointDisabledUserService;
import com.normevio.lockpoint.services.LockpointSpaceService;
import com.normevio.lockpoint.settings.SpaceAttributesManager;
import com.normevio.lockpoint.util.DateHelper;
import com.normevio.lockpoint.util.NullAcceptingDateFormat;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class AutomaticUnlockJob implements JobRunner {
    private static final Logger logger = LoggerFactory.getLogger(AutomaticUnlockJob.class);

    private final PluginState pluginState;
    private final StartupAndShutdown startupAndShutdown;
    private final TransactionTemplate transactionTemplate;
    private final LockpointSpaceService spaceService;
    private final SpaceAttributesManager spaceAttributesManager;
    private final SimpleLicenseManager licenseManager;
    private final DateHelper dateHelper;
    private final MailHelper mailHelper;
    private final LockManager lockManager;
    private final LockService lockService;
    private final LockHelper lockHelper;
    private final LockpointDisabledUserService disabledUserService;

    @Inject
    public AutomaticUnlockJob(StartupAndShutdown startupAndShutdown, PluginState pluginState,
                              @ComponentImport TransactionTemplate transactionTemplate,
                              LockpointSpaceService spaceService, SpaceAttributesManager spaceAttributesManager,
                              SimpleLicenseManager licenseManager,
                              DateHelper dateHelper,
                              UserAccessor userAccessor,
                              MailHelper mailHelper,
                              LockManager lockManager,
                              LockService lockService,
                              LockHelper lockHelper,
                              LockpointDisabledUserService disabledUserService
    ) {
        super();
        this.startupAndShutdown = startupAndShutdown;
        this.pluginState = pluginState;
        this.transactionTemplate = transactionTemplate;
        this.spaceService = spaceService;
        this.spaceAttributesManager = spaceAttributesManager;
        this.licenseManager = licenseManager;
        this.dateHelper = dateHelper;
        this.mailHelper = mailHelper;
        this.lockManager = lockManager;
        this.lockService = lockService;
        this.lockHelper = lockHelper;
        this.disabledUserService = disabledUserService;
    }

    /**
     * Entrypoint for the cron job
     *
     * @param jobRunnerRequest the scheduler's request; not used
     * @return always a success response; failures are only logged
     */
    @Nullable
    @Override
    public JobRunnerResponse runJob(JobRunnerRequest jobRunnerRequest) {
        logger.debug("Cron job running");
        // The root span is closed by try-with-resources, and any Throwable, including an Error, is
        // logged rather than rethrown, so the scheduler always receives a success response.
        try (ProfilingSpan jobSpan = Profiler.startRootSpan("Lockpoint AutomaticUnlockJob")) {
            processAllLocks();
        } catch (Throwable t) {
            logger.error("Lockpoint automatic unlock job failed to complete", t);
        }
        logger.debug("Cron job finished");
        return JobRunnerResponse.success();
    }

    /**
     * Obtain transactable copies of all locks, and iterate over them, checking to see if we need
     * to either unlock them, or send a warning.
     */
    private void processAllLocks() {
        // Until final initialisation has run, the whole pass is skipped and nothing is read or
        // changed.
        if (!pluginState.getFinalInitPerformed()) {
            // Please come back later!
            logger.debug("We are not yet enabled, so skipping this cron execution.");
        } else {
            // checkLicense may disable Lockpoint functions as a side effect; a false result ends
            // this run before any lock is read.
            try (ProfilingSpan span = Profiler.startSpan("AutomaticUnlockJob:testLicense")) {
                if (!checkLicense()) {
                    // Stand down
                    return;
                }
            }

            List<AttachmentLock> locks;
            try (ProfilingSpan span = Profiler.startSpan("AutomaticUnlockJob:getAllLocks")) {
                // All locks are loaded in one transaction up front; if that read fails, no lock is
                // evaluated this run.
                locks = transactionTemplate.execute(lockService::getAllLocks);
            } catch (Throwable t) {
                logger.error("Error fetching list of locks inside transaction", t);
                return;
            }

            // Holds the last looked-up Space so that consecutive locks in the same space share one
            // lookup; it is refetched only when the space id changes from one lock to the next.
            Space cachedSpace = null;
            try (ProfilingSpan spanIterateLocks = Profiler.startSpan("AutomaticUnlockJob:iterateLocks")) {
                // Iterate over locks one at a time so each can proceed in its own transaction.
                for (AttachmentLock attachmentLock : locks) {
                    long spaceId = attachmentLock.getAttachment().getSpace().getId();
                    try (ProfilingSpan _s = Profiler.startSpan("AutomaticUnlockJob:getSpaces")) {
                        if ((cachedSpace == null) || (cachedSpace.getId() != spaceId)) {
                            cachedSpace = spaceService.getSpaceById(attachmentLock.getSpace().getId());
                        }
                    }
                    final Space directSpace = cachedSpace;
                    final AttachmentLock directLock = attachmentLock;
                    try (ProfilingSpan _s = Profiler.startSpan("AutomaticUnlockJob:testEnabledInTransaction")) {
                        // Each lock gets its own transaction, so a failure on one lock affects
                        // only that lock's work and the loop carries on with the next; the
                        // callback returns 0 only because execute needs a value.
                        transactionTemplate.execute(() -> {
                            // The enabled check sits inside the transaction, so locks in spaces
                            // where Lockpoint is off are left untouched, with no unlock, warning
                            // or space-id repair.
                            if (!spaceAttributesManager.isLockpointEnabledInSpace(directSpace)) {
                                // Lockpoint is not enabled in this space
                                return 0;
                            }
                            try (ProfilingSpan span1 = Profiler.startSpan("AutomaticUnlockJob:evaluateOneLockWithinTransaction")) {
                                evaluateLock(directSpace, directLock);
                            }
                            return 0;
                        });
                    } catch (Throwable t) {
                        logger.error("Could not evaluate attachment for unlock: " + attachmentLock, t);
                    }
                }
            }
        }
    }

    /**
     * Run through the logic to decide whether an attachment requires unlocking, and performs
     * this operation inside a transaction.
     *
     * @param space      the space this attachment is housed inside
     * @param attachment the attachment on which to operate
     */
    private void evaluateLock(final Space space, final AttachmentLock attachment) {
        logger.debug("Begin evaluating attachment {} for potential unlock requirements", attachment);

        // One timestamp is taken per lock, so the unlock and warning comparisons both use the same
        // instant.
        final long currentDate = System.currentTimeMillis();

        final SpaceTimeoutsTransport timeouts;
        try (ProfilingSpan span0 = Profiler.startSpan("AutomaticUnlockJob:getTimeoutsForSpace")) {
            timeouts = spaceAttributesManager.getTimeoutsForSpace(space);
        }
        // Space timeouts are in hours: a warning timeout of 24 gives 24 × 3,600,000 = 86,400,000
        // ms. A timeout of zero yields 0 ms, which the checks below treat as disabled.
        final long warningAfterMillis = 3600 * 1000L * timeouts.getWarningTimeout();
        final long unlockAfterMillis = 3600 * 1000L * timeouts.getUnlockTimeout();

        // A lock without a readable date is skipped entirely, including the space-id repair below.
        final Date lockCreationDate = lockHelper.getLockDate(attachment);
        if (lockCreationDate == null) {
            logger.warn("Found invalid lock date for attachment {}", attachment);
            return;
        }

        // Despite the name, this is the absolute creation instant in epoch millis, not an elapsed
        // time; elapsed time is currentDate minus this value.
        final long millisSinceCreation = lockCreationDate.getTime(); // How many millis since Jan 1 1970

        final Attachment lockedAttachment = attachment.getAttachment();

        boolean isParentPageDeleted = false;
        final ContentEntityObject ceo = lockedAttachment.getContainer();


        // A null container counts as not deleted, so mail still goes out for such attachments.
        if ((ceo != null) && ceo.isDeleted()) {
            isParentPageDeleted = true;
        }

        // The expiry shown in both the warning and unlock emails is creation plus the unlock
        // timeout: created at 1,000,000,000,000 with a 48-hour timeout gives 1,000,172,800,000.
        Date expirationDate = new Date(millisSinceCreation + unlockAfterMillis);
        final ConfluenceUser lockOwnerUser = lockHelper.getLockOwnerUser(attachment);
        // The owner is looked up here for date formatting and template selection;
        // sendTemplatedEmail looks the owner up again and drops the mail if that lookup gives
        // null.
        final NullAcceptingDateFormat userDateFormat = dateHelper.getDateTimeFormatForUser(lockOwnerUser);

        // Corner-case: attachments can relocate across spaces without firing an attachment event in Confluence.
        // We therefore notice this on the next run of the job and update it.
        final long effectiveSpaceId = attachment.getAttachment().getSpace().getId();
        final LockModel lockModel = attachment.getLockModel();
        final long recordedSpaceId = lockModel.getSpaceId();
        // The recorded space id is rewritten before the timeout checks, so it is saved even when
        // the lock is unlocked in this same pass.
        if (effectiveSpaceId != recordedSpaceId) {
            Long containerId = (ceo != null) ? ceo.getId() : null;
            logger.debug("Housekeeping: attachmentId {} was recorded as being in space {}, but it actually belongs to space {}, so we are rewriting its metadata. This is normal if its parent, page {}, was moved to a new space.", lockedAttachment.getId(), recordedSpaceId, effectiveSpaceId, containerId);
            lockModel.setSpaceId(effectiveSpaceId);
            lockService.saveModel(lockModel);
        }

        // First ask whether we need to completely unlock the resource
        if ((unlockAfterMillis != 0) && (currentDate > millisSinceCreation + unlockAfterMillis)) {
            logger.debug("Forcing the unlock of attachment {}", attachment);

            boolean noMail = false;

            // Mail is skipped when the container page is deleted, but the unlock itself still
            // happens.
            if (isParentPageDeleted) {
                logger.debug("Attachment belongs to a deleted page, so unlock email will not be sent for: {}", attachment);
                noMail = true;
            }

            if (!noMail) {
                try (ProfilingSpan span1 = Profiler.startSpan("AutomaticUnlockJob:sendEmail:unlock")) {
                    // The template is resolved from both the space and the lock owner.
                    EmailTemplate unlockEmail = spaceAttributesManager.getTemplateForSpace(space, Template.Type.UNLOCK, lockOwnerUser);
                    // The email is sent before unlockSystem runs, so it is built while the lock
                    // still exists; if sending throws, the exception leaves evaluateLock and
                    // unlockSystem is not reached.
                    sendTemplatedEmail(attachment, expirationDate, unlockEmail.getSubject(), unlockEmail.getBody(), userDateFormat);
                }
            }

            logger.debug("Unlocking within transaction");
            try (ProfilingSpan unlockSpan = Profiler.startSpan("AutomaticUnlockJob:doUnlock")) {
                lockManager.unlockSystem(attachment);
            }
        } else if ((warningAfterMillis != 0) && (currentDate > millisSinceCreation + warningAfterMillis) && !attachment.getLockModel().isSentWarningEmail()) {
            boolean noMail = false;
            if (isParentPageDeleted) {
                logger.debug("Attachment belongs to a deleted page, so warning email will not be sent for: {}", attachment);
                noMail = true;
            }

            if (!noMail) {
                try (ProfilingSpan warnSpan = Profiler.startSpan("AutomaticUnlockJob:sendEmail:warning")) {
                    // Send out a warning email we have not done so yet
                    logger.debug("Sending an unlock warning for attachment {}", attachment);

                    EmailTemplate warningEmail;
                    try (ProfilingSpan warnEmailSpan = Profiler.startSpan("AutomaticUnlockJob:sendEmail:warning:getTemplate")) {
                        warningEmail = spaceAttributesManager.getTemplateForSpace(space, Template.Type.WARNING, lockOwnerUser);
                    }
                    sendTemplatedEmail(attachment, expirationDate, warningEmail.getSubject(), warningEmail.getBody(), userDateFormat);
                }
            }

            // Prevent the warning email from repeatedly being sent
            try (ProfilingSpan _s = Profiler.startSpan("AutomaticUnlockJob:updateWarning")) {
                logger.debug("Marking as having warning email sent in database");
                // The flag is set even when mail was skipped for a deleted page or dropped inside
                // sendTemplatedEmail, so no further warning is attempted for this lock while the
                // flag stays set.
                lockService.setSentWarningMail(attachment, true);
            }
        }
        logger.debug("Finished evaluating attachment {} for potential unlock requirements", attachment);
    }


    /**
     * Prepares and sends a templated email to the user who locked this attachment, with the expiration date as context.
     *
     * @param attachment     which one we're talking about
     * @param expirationDate the expiration date that we want the email to portray
     * @param subjectVm      the Velocity template for the email subject line
     * @param messageVm      the Velocity template for the email body
     * @param format         a format that is used to represent the date value
     */
    private void sendTemplatedEmail(AttachmentLock attachment, Date expirationDate, String subjectVm, String messageVm, NullAcceptingDateFormat format) {
        // Each early return below sends nothing and raises no error, so the caller goes on to
        // unlock or to mark the warning as sent regardless.
        try (ProfilingSpan mailSpan = Profiler.startSpan("AutomaticUnlockJob:sendTemplatedEmail")) {


            ConfluenceUser owner;
            try (ProfilingSpan _s = Profiler.startSpan("AutomaticUnlockJob:sendTemplatedEmail:getLockOwnerUser")) {
                owner = lockHelper.getLockOwnerUser(attachment);
            }
            // A missing owner is logged by display name, since no user object is available.
            if (owner == null) {
                logger.warn("Could not find owner '{}' of locked attachment {}", lockHelper.getLockOwnerDisplayName(attachment), attachment.getAttachment());
                return;
            }

            try (ProfilingSpan _s = Profiler.startSpan("AutomaticUnlockJob:sendTemplatedEmail:isDeactivated")) {
                if (disabledUserService.isDisabled(owner)) {
                    logger.warn("User {} of locked attachment {} is deactivated; no email sent", owner.getName(), attachment.getAttachment());
                    return;
                }
            }

            String emailAddress = owner.getEmail();

            if ((emailAddress == null) || (emailAddress.length() == 0)) {
                logger.warn("Could not send Cenote Lockpoint notification to user {} because the user's email address was empty.", owner.getFullName());
                return;
            }

            MailQueueItemFromContent mailItem = new MailQueueItemFromContent(owner, messageVm, subjectVm);

            Attachment a = attachment.getAttachment();
            Long lockedDate = attachment.getLockModel().getLockedDate();

            // The shared attachment context is filled first from the attachment, the stored lock
            // date, the owner's date format and display name; expirationDate is then added as a
            // string already formatted with that same format.
            mailHelper.addAttachmentBaseVelocityContext(mailItem, a, lockedDate, format, lockHelper.getLockOwnerDisplayName(attachment));
            mailItem.addVelocityContextParam("expirationDate", format.format(expirationDate));

            logger.debug("Queueing email for {} for attachment {}", owner.getFullName(), attachment.getAttachment());
            try (ProfilingSpan _s = Profiler.startSpan("AutomaticUnlockJob:sendTemplatedEmail:queueEmail")) {
                mailHelper.sendEmail(mailItem);
            }
        }
    }


    /**
     * Test to ensure that the license is not expired, and
     * if it is, disable any further operation of the automatic unlock
     * job.
     *
     * @return true if the license, for our purpose, is valid
     */
    private boolean checkLicense() {
        LicenseCheckResult licenseCheckResult = licenseManager.getLicenseStatus(Locale.getDefault(), true);
        LicenseManagerReason reason = licenseCheckResult.getReason();

        // Any reason other than ALMR_OK stops this run.
        if (reason != LicenseManagerReason.ALMR_OK) {
            logger.warn("Plugin not yet activated: cron job standing down!");

            // Functions are disabled only if they had been fully started; processAllLocks already
            // checked this flag, so within this job the branch runs whenever the license check
            // fails.
            if (pluginState.getFinalInitPerformed()) {
                // License expired...
                try {
                    startupAndShutdown.disableLockpointFunctions();
                } catch (Exception ex) {
                    logger.error("Error disabling plugin", ex);
                }
            }

            return false;
        } else {
            // With a valid license, the expiration check still runs on each pass of the job.
            licenseManager.checkForLicenseExpiration(true);
            return true;
        }
    }

}
