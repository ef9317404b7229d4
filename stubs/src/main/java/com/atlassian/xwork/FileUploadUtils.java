/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.xwork;

import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestWrapper;
import javax.servlet.http.HttpServletRequest;
import org.apache.struts2.dispatcher.multipart.MultiPartRequestWrapper;

/** Finds Struts' multipart wrapper of a request. */
public final class FileUploadUtils {
    private FileUploadUtils() {
    }

    /** The multipart wrapper among the request's wrappers; null when the request is not multipart. */
    public static MultiPartRequestWrapper unwrapMultiPartRequest(HttpServletRequest request) {
        ServletRequest current = request;
        while (current != null) {
            if (current instanceof MultiPartRequestWrapper) {
                return (MultiPartRequestWrapper) current;
            }
            current = current instanceof ServletRequestWrapper ? ((ServletRequestWrapper) current).getRequest() : null;
        }
        return null;
    }
}
