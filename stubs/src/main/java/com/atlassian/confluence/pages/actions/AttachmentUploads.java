/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.pages.actions;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.xwork.FileUploadUtils;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import org.apache.struts2.dispatcher.multipart.MultiPartRequestWrapper;
import org.apache.struts2.dispatcher.multipart.UploadedFile;

/**
 * Keeps the files of a multipart request as attachments of a content, a new version where the name
 * is taken; a new attachment's creator is the uploading user, a new version keeps the first one's.
 * The request's files are read from Struts' multipart wrapper or, on a host before 8.0, from WebWork's.
 */
public final class AttachmentUploads {
    private final List<Map.Entry<String, Path>> files = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();

    private AttachmentUploads() {
    }

    /** The request's uploaded files, by the names given on upload, and the parser's errors; null when not multipart. */
    static AttachmentUploads of(HttpServletRequest request) {
        AttachmentUploads upload = new AttachmentUploads();
        MultiPartRequestWrapper struts = FileUploadUtils.unwrapMultiPartRequest(request);
        com.opensymphony.webwork.dispatcher.multipart.MultiPartRequestWrapper webwork = FileUploadUtils.unwrap(request,
                com.opensymphony.webwork.dispatcher.multipart.MultiPartRequestWrapper.class);
        if (struts != null) {
            for (Enumeration<String> names = struts.getFileParameterNames(); names.hasMoreElements(); ) {
                String name = names.nextElement();
                UploadedFile[] parts = struts.getFiles(name);
                for (int i = 0; parts != null && i < parts.length; i++) {
                    upload.files.add(Map.entry(struts.getFileNames(name)[i], Path.of(parts[i].getAbsolutePath())));
                }
            }
            struts.getErrors().forEach(error -> upload.errors.add(error.getDefaultMessage()));
        } else if (webwork != null) {
            for (Enumeration<?> names = webwork.getFileParameterNames(); names.hasMoreElements(); ) {
                String name = (String) names.nextElement();
                File[] parts = webwork.getFiles(name);
                for (int i = 0; parts != null && i < parts.length; i++) {
                    upload.files.add(Map.entry(webwork.getFileNames(name)[i], parts[i].toPath()));
                }
            }
            if (webwork.hasErrors()) {
                webwork.getErrors().forEach(error -> upload.errors.add(String.valueOf(error)));
            }
        } else {
            return null;
        }
        return upload;
    }

    List<String> getErrors() {
        return errors;
    }

    void attachAll(ContentEntityObject content, AttachmentManager attachmentManager) {
        for (Map.Entry<String, Path> file : files) {
            try (InputStream data = Files.newInputStream(file.getValue())) {
                store(attachmentManager, content, file.getKey(), data);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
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
