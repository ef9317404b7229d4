/*
 * Builds the lock section of a migration export. It reads every attachment lock in one transaction
 * and keeps only locks whose space id is in the requested set. For each kept lock it checks, in a
 * fresh transaction, whether lockpoint is enabled in that space before converting the lock.
 * Converted locks are keyed by the cloud attachment id the exporter maps them to, and locks whose
 * owner or attachment id cannot be mapped are logged and left out. All user and id mapping goes
 * through the exporter, and the collector keeps no state between calls.
 */
package com.normevio.lockpoint.migration;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.normevio.lockpoint.AttachmentLockInfo;
import com.normevio.lockpoint.JsonListUtils;
import com.normevio.lockpoint.MigrationDataExporter;
import com.normevio.lockpoint.activeobjects.models.LockModel;
import com.normevio.lockpoint.activeobjects.services.LockService;
import com.normevio.lockpoint.services.LockpointSpaceService;
import com.normevio.lockpoint.settings.SpaceAttributesManager;
import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

import javax.inject.Inject;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class AttachmentDataCollector {
    private static final Logger log = LoggerFactory.getLogger(AttachmentDataCollector.class);

    private final TransactionTemplate transactionTemplate;
    private final LockService lockService;
    private final LockpointSpaceService lockpointSpaceService;
    private final SpaceAttributesManager spaceAttributesManager;

    @Inject
    public AttachmentDataCollector(@ComponentImport TransactionTemplate transactionTemplate,
                                   LockService lockService,
                                   LockpointSpaceService lockpointSpaceService,
                                   SpaceAttributesManager spaceAttributesManager) {

        this.transactionTemplate = transactionTemplate;
        this.lockService = lockService;
        this.lockpointSpaceService = lockpointSpaceService;
        this.spaceAttributesManager = spaceAttributesManager;
    }

    /**
     * Returns one object whose keys are cloud attachment ids and whose values are lock objects; an
     * empty space set or no locks gives an empty object.
     */
    public JsonObject migrateLocks(final MigrationDataExporter exporter, final Set<String> spaces) {
        final JsonObject json = new JsonObject();

        final List<AttachmentLockInfo> allLocks = transactionTemplate.execute(lockService::getAllLocks);

        Space currentSpace = null;
        for (final AttachmentLockInfo lock : allLocks) {
            // Space ids are compared as decimal strings, so a lock in space 42 is kept only if the
            // set holds "42".
            final long spaceId = lock.getAttachment().getSpace().getId();
            //for this space, do we want to migrate locks within this space?
            if (!spaces.contains(Long.toString(spaceId))) {
                continue;
            }

            //is this lock within the same space?
            if (currentSpace == null || currentSpace.getId() != spaceId) {
                // The space is reloaded whenever a kept lock's space id differs from the previous
                // one, so locks in spaces 10, 10, 20, 10 cause three lookups; how many lookups
                // happen depends on the order getAllLocks returns.
                currentSpace = transactionTemplate.execute(() -> lockpointSpaceService.getSpaceById(lock.getSpace().getId()));
                log.debug("Now iterating over locks in space {}", currentSpace.getKey());
            }

            // A final local is needed because the lambda below can only capture effectively final
            // variables, and currentSpace is reassigned in the loop.
            final Space lockSpace = currentSpace;
            final JsonObject lockJson = transactionTemplate.execute(() -> {
                //find out if we can migrate this lock, by working out if lockpoint is enabled in this space
                if (!spaceAttributesManager.isLockpointEnabledInSpace(lockSpace)) {
                    return null;
                }

                return migrateLock(exporter, lock);
            });

            // A null result means either lockpoint is disabled in the space or migrateLock could
            // not map the owner; in both cases nothing is added.
            if (lockJson != null) {
                final long attachmentId = lock.getAttachmentId();
                final String attachmentCloudId = exporter.mapAttachmentId(attachmentId);
                if (attachmentCloudId != null) {
                    json.add(attachmentCloudId, lockJson);
                } else {
                    log.error("Could not map attachment ID {} to cloud", attachmentId);
                }
            }
        }

        return json;
    }

    /**
     * Produces an object with owner, lockDate, notifications and warningSent, or returns null when
     * the owner has no cloud mapping, which drops the whole lock.
     */
    private JsonObject migrateLock(final MigrationDataExporter exporter, final AttachmentLockInfo lock) {
        log.info("Migrating data for attachmentId {}", lock.getAttachmentId());
        final JsonObject json = new JsonObject();
        final LockModel model = lock.getLockModel();
        final String notificationsString = model.getNotifications();

        //map owner
        final String cloudOwnerId = exporter.mapUserKey(model.getOwner());
        if (cloudOwnerId == null) {
            log.error("Skipping lock migration: could not map owner for attachmentId {} of {}",
                    lock.getAttachmentId(), model.getOwner());
            return null;
        }

        json.add("owner", cloudOwnerId);
        json.add("lockDate", model.getLockedDate());
        // A missing notifications string becomes an empty array rather than null, so every
        // exported lock carries an array.
        json.add("notifications", notificationsString != null ? mapNotifications(exporter, notificationsString) : Json.array());
        json.add("warningSent", model.isSentWarningEmail());

        return json;
    }


    /**
     * Splits the stored string on the lock service's separator and maps all pieces as user keys in
     * one exporter call, so a string holding three separated keys becomes a three-element list.
     */
    private static JsonArray mapNotifications(final MigrationDataExporter exporter, final String notificationsString) {
        //we have to work out which users each Notification ID refers to
        return JsonListUtils.toJsonArray(exporter.mapUserKeys(
                Arrays.asList(notificationsString.split(LockService.notificationSeparator))
        ));
    }
}
