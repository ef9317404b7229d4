/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.pages.actions;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import org.apache.struts2.dispatcher.multipart.MultiPartRequestWrapper;
import org.apache.struts2.dispatcher.multipart.UploadedFile;

/**
 * Keeps the files of a multipart request as attachments of a content, a new version where the name
 * is taken; a new attachment's creator is the uploading user, a new version keeps the first one's.
 */
public final class AttachmentUploads {
    private AttachmentUploads() {
    }

    static void attachAll(MultiPartRequestWrapper multipart, ContentEntityObject content, AttachmentManager attachmentManager) {
        for (Enumeration<String> names = multipart.getFileParameterNames(); names.hasMoreElements(); ) {
            String name = names.nextElement();
            UploadedFile[] files = multipart.getFiles(name);
            String[] fileNames = multipart.getFileNames(name);
            for (int i = 0; files != null && i < files.length; i++) {
                try (InputStream data = Files.newInputStream(Path.of(files[i].getAbsolutePath()))) {
                    store(attachmentManager, content, fileNames[i], data);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
    }

    /** Stores the data as the named file of the content: a new attachment, or a new version of it. */
    public static void store(AttachmentManager attachmentManager, ContentEntityObject content, String fileName,
                             InputStream data) throws IOException {
        Attachment attachment = new Attachment();
        attachment.setFileName(fileName);
        attachment.setContainer(content);
        attachment.setSpace(content instanceof AbstractPage ? ((AbstractPage) content).getSpace() : null);
        Attachment previous = attachmentManager.getAttachment(content, fileName);
        attachment.setCreator(previous != null ? previous.getCreator() : AuthenticatedUserThreadLocal.get());
        attachmentManager.saveAttachment(attachment, previous, data);
    }
}
