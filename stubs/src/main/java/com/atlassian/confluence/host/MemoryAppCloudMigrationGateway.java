/** Stand-in of the app migration framework, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.host;

import com.atlassian.confluence.pages.Attachment;
import com.atlassian.migration.app.ConfluenceSpaceContainerV1;
import com.atlassian.migration.app.ContainerType;
import com.atlassian.migration.app.ContainerV1;
import com.atlassian.migration.app.PaginatedContainers;
import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;
import com.atlassian.sal.api.user.UserKey;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * The gateway of the host's app migrations to one cloud site: each transfer's containers; the
 * cloud ids the site gives the migrated users (by user key), groups (by name) and attachments of
 * the transfer's spaces (by id), made once per entity; and the app data sent, kept by transfer and
 * label for the host and tests to read. The site gives no feedback on app data.
 */
public class MemoryAppCloudMigrationGateway implements AppCloudMigrationGateway {
    private static final String USER_KEY = "confluence.userkey/";
    private static final String GROUP_NAME = "identity:group:name/";

    private final SeedUserAccessor users;
    private final MemoryAttachmentManager attachments;
    private final Map<String, List<ContainerV1>> transfers = new ConcurrentHashMap<>();
    private final Map<String, String> cloudIds = new ConcurrentHashMap<>();
    private final Map<String, byte[]> appData = new ConcurrentHashMap<>();

    public MemoryAppCloudMigrationGateway(SeedUserAccessor users, MemoryAttachmentManager attachments) {
        this.users = users;
        this.attachments = attachments;
    }

    /** Starts a transfer of the containers; its id. */
    public String addTransfer(List<ContainerV1> containers) {
        String transferId = UUID.randomUUID().toString();
        transfers.put(transferId, List.copyOf(containers));
        return transferId;
    }

    /** The app data sent in the transfer under the label, or null. */
    public byte[] getAppData(String transferId, String label) {
        return appData.get(transferId + "/" + label);
    }

    @Override
    public OutputStream createAppData(String transferId, String label) {
        return new ByteArrayOutputStream() {
            @Override
            public void close() {
                appData.put(transferId + "/" + label, toByteArray());
            }
        };
    }

    @Override
    public Optional<Object> getCloudFeedbackIfPresent(String transferId) {
        return Optional.empty();
    }

    @Override
    public PaginatedContainers getPaginatedContainers(String transferId, ContainerType type, int pageSize) {
        return new PaginatedContainers(transfers.getOrDefault(transferId, List.of()).stream()
                .filter(c -> c.getType() == type).collect(Collectors.toList()), pageSize);
    }

    @Override
    public Map<String, String> getMappingById(String transferId, String namespace, Set<String> ids) {
        Map<String, String> mapping = new HashMap<>();
        for (String id : ids) {
            if (isMigrated(transferId, namespace, id)) {
                mapping.put(id, cloudIds.computeIfAbsent(namespace + " " + id, k -> UUID.randomUUID().toString()));
            }
        }
        return mapping;
    }

    private boolean isMigrated(String transferId, String namespace, String id) {
        switch (namespace) {
            case "identity:user":
                return id.startsWith(USER_KEY)
                        && users.getExistingUserByKey(new UserKey(id.substring(USER_KEY.length()))) != null;
            case "identity:group":
                return id.startsWith(GROUP_NAME) && users.getGroup(id.substring(GROUP_NAME.length())) != null;
            case "confluence:attachment":
                Attachment attachment = id.matches("\\d+") ? attachments.getAttachment(Long.parseLong(id)) : null;
                return attachment != null && transfers.getOrDefault(transferId, List.of()).stream()
                        .filter(c -> c instanceof ConfluenceSpaceContainerV1)
                        .anyMatch(c -> ((ConfluenceSpaceContainerV1) c).getSourceId()
                                .equals(Long.toString(attachment.getSpace().getId())));
            default:
                return false;
        }
    }
}
