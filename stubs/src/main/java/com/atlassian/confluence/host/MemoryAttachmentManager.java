/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.host;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import java.io.IOException;
import java.io.InputStream;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/** The host's attachments, every version with its bytes, held in memory. */
public class MemoryAttachmentManager implements AttachmentManager {
    private final Map<Long, Attachment> attachments = new ConcurrentHashMap<>();
    private final Map<Long, byte[]> contents = new ConcurrentHashMap<>();

    /** The bytes of the attachment's version. */
    public byte[] getAttachmentData(Attachment attachment) {
        return contents.get(attachment.getId());
    }

    public void add(Attachment attachment) {
        attachments.put(attachment.getId(), attachment);
    }

    @Override
    public Attachment getAttachment(long id) {
        return attachments.get(id);
    }

    @Override
    public Attachment getAttachment(ContentEntityObject content, String fileName) {
        return versionsOf(content, fileName).stream().filter(Attachment::isLatestVersion).findFirst().orElse(null);
    }

    @Override
    public Attachment getAttachment(ContentEntityObject content, String fileName, int version) {
        return versionsOf(content, fileName).stream().filter(a -> a.getVersion() == version).findFirst().orElse(null);
    }

    @Override
    public synchronized void saveAttachment(Attachment attachment, Attachment previousVersion, InputStream data)
            throws IOException {
        byte[] bytes = data.readAllBytes();
        long newId = attachments.keySet().stream().mapToLong(Long::longValue).max().orElse(0) + 1;
        if (previousVersion != null) {
            List<Attachment> older = versionsOf(previousVersion.getContainer(), previousVersion.getFileName());
            attachment.setVersion(older.stream().mapToInt(Attachment::getVersion).max().orElse(0) + 1);
            older.forEach(a -> a.setLatestVersion(attachment));
            // The current attachment keeps its id; the version it replaces is kept under a new one.
            attachment.setId(previousVersion.getId());
            move(previousVersion, newId);
        } else if (attachment.getId() == 0) {
            attachment.setId(newId);
        }
        attachment.setLatestVersion(null);
        attachment.setFileSize(bytes.length);
        attachments.put(attachment.getId(), attachment);
        contents.put(attachment.getId(), bytes);
    }

    @Override
    public List<Attachment> getLatestVersionsOfAttachments(ContentEntityObject content) {
        return attachments.values().stream()
                .filter(a -> a.isLatestVersion() && a.getContainer() != null && a.getContainer().getId() == content.getId())
                .sorted(Comparator.comparing(Attachment::getFileName))
                .collect(Collectors.toList());
    }

    /** The page's space goes with it, as the attachment's space. */
    @Override
    public synchronized void moveAttachment(Attachment attachment, String newFileName, ContentEntityObject newContent) {
        for (Attachment version : versionsOf(attachment.getContainer(), attachment.getFileName())) {
            version.setFileName(newFileName);
            version.setContainer(newContent);
            if (newContent instanceof AbstractPage) {
                version.setSpace(((AbstractPage) newContent).getSpace());
            }
        }
    }

    @Override
    public synchronized void removeAttachmentFromServer(Attachment attachment) {
        remove(attachment);
        versionsOf(attachment.getContainer(), attachment.getFileName()).forEach(this::remove);
    }

    @Override
    public synchronized void removeAttachmentVersionFromServer(Attachment version) {
        remove(version);
        List<Attachment> left = versionsOf(version.getContainer(), version.getFileName());
        if (version.isLatestVersion() && !left.isEmpty()) {
            Attachment newest = left.get(left.size() - 1);
            move(newest, version.getId());
            newest.setLatestVersion(null);
            left.stream().filter(a -> a != newest).forEach(a -> a.setLatestVersion(newest));
        }
    }

    /** Keeps the version and its bytes under another id. */
    private void move(Attachment version, long id) {
        byte[] bytes = contents.remove(version.getId());
        attachments.remove(version.getId());
        version.setId(id);
        attachments.put(id, version);
        contents.put(id, bytes);
    }

    private void remove(Attachment attachment) {
        attachments.remove(attachment.getId());
        contents.remove(attachment.getId());
    }

    /** The versions of the content's attachment of the name, oldest first. */
    private List<Attachment> versionsOf(ContentEntityObject content, String fileName) {
        if (content == null || fileName == null) {
            return List.of();
        }
        return attachments.values().stream()
                .filter(a -> a.getContainer() != null && a.getContainer().getId() == content.getId()
                        && fileName.equals(a.getFileName()))
                .sorted(Comparator.comparingInt(Attachment::getVersion))
                .collect(Collectors.toList());
    }
}
