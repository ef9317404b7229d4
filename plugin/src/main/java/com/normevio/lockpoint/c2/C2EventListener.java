/*
 * Listens for Confluence events and releases an attachment lock when the companion client reports
 * that the lock holder discarded the file. Support is decided once at construction by comparing
 * the running Confluence version with the companion minimum. Registration with the EventPublisher
 * and unregistration at shutdown both depend on that flag, so an unsupported instance never
 * receives events. Each matching event is read through CompanionEventWrapper, and the lock lookup
 * and unlock run together inside one transaction.
 */
package com.normevio.lockpoint.c2;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.normevio.lockpoint.AttachmentLockInfo;
import com.normevio.lockpoint.CompanionEventWrapper;
import com.normevio.lockpoint.activeobjects.exceptions.LockpointAttachmentNotFoundException;
import com.normevio.lockpoint.activeobjects.services.LockService;
import com.normevio.lockpoint.locks.LockHelper;
import com.normevio.lockpoint.locks.LockManager;
import com.normevio.lockpoint.util.ConfluenceVersionTester;

import java.lang.reflect.InvocationTargetException;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

@Component
public class C2EventListener implements DisposableBean, InitializingBean {
    private static final Logger logger = LoggerFactory.getLogger(C2EventListener.class);
    private static final String minimumVersion = CompanionEventWrapper.getCompanionVersion();

    private final EventPublisher eventPublisher;
    private final TransactionTemplate transactionTemplate;
    private final LockService lockService;
    private final LockManager lockManager;
    private final LockHelper lockHelper;
    /**
     * Fixed at construction, so afterPropertiesSet and destroy always agree on whether the
     * listener was registered.
     */
    private final boolean versionSupported;

    @Inject
    public C2EventListener(
            @ComponentImport EventPublisher eventPublisher,
            @ComponentImport TransactionTemplate transactionTemplate,
            ConfluenceVersionTester confluenceVersionTester,
            LockService lockService,
            LockManager lockManager,
            LockHelper lockHelper
    ) {
        this.eventPublisher = eventPublisher;
        this.transactionTemplate = transactionTemplate;
        this.versionSupported = confluenceVersionTester.isGreaterOrEqualTo(minimumVersion);
        this.lockService = lockService;
        this.lockManager = lockManager;
        this.lockHelper = lockHelper;
    }

    @Override
    public void afterPropertiesSet() {
        if (versionSupported) {
            eventPublisher.register(this);
        }
    }

    @Override
    public void destroy() {
        if (versionSupported) {
            eventPublisher.unregister(this);
        }
    }

    @EventListener
    public void handleCAE(ConfluenceEvent event) {
        // The Companion event class is matched by name and read through reflection.
        if (!CompanionEventWrapper.getCompanionEventClassName().equals(event.getClass().getCanonicalName())) {
            return;
        }

        try {
            CompanionEventWrapper companionEvent = new CompanionEventWrapper(event);

            String action = companionEvent.getCompanionAction();
            // Only the discard action leads to an unlock; any other companion action, or a null
            // one, returns here.
            if (!CompanionEventWrapper.getDiscardAction().equals(action)) {
                return;
            }
            long attachmentId = companionEvent.getAttachmentId();
            ConfluenceUser trigger = companionEvent.getTrigger();

            transactionTemplate.execute(() -> {
                try {
                    final AttachmentLockInfo lock = lockService.getLock(attachmentId);
                    ConfluenceUser lockOwner = lockHelper.getLockOwnerUser(lock);
                    // Unlocks only when the lock has an owner and that owner equals the user who
                    // triggered the event, so a discard by anyone else leaves the lock in place.
                    if (lockOwner != null && lockOwner.equals(trigger)) {
                        logger.debug("Unlocking attachment {} for user {}", attachmentId, trigger);
                        lockManager.unlock(lock, trigger);
                    }
                } catch (LockpointAttachmentNotFoundException e) {
                    logger.error("Could not find attachment " + attachmentId, e);
                }
                // The transaction callback must return a value; null is returned because the
                // result is unused.
                return null;
            });
        } catch (InvocationTargetException | NoSuchMethodException | IllegalAccessException e) {
            // Reflection failures while reading the event are logged and the event is skipped.
            logger.error("Could not process CAE", e);
        }
    }
}
