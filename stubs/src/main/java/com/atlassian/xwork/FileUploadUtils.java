/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.xwork;

import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestWrapper;
import javax.servlet.http.HttpServletRequest;
import org.apache.struts2.dispatcher.multipart.MultiPartRequestWrapper;

/** Finds Struts' multipart wrapper of a request (and, for the host's XWork 1, WebWork's). */
public final class FileUploadUtils {
    private FileUploadUtils() {
    }

    /** The multipart wrapper among the request's wrappers; null when the request is not multipart. */
    public static MultiPartRequestWrapper unwrapMultiPartRequest(HttpServletRequest request) {
        return unwrap(request, MultiPartRequestWrapper.class);
    }

    /** The request or the first of its wrappers of the type; null when there is none. */
    public static <T> T unwrap(ServletRequest request, Class<T> type) {
        ServletRequest current = request;
        while (current != null) {
            if (type.isInstance(current)) {
                return type.cast(current);
            }
            current = current instanceof ServletRequestWrapper ? ((ServletRequestWrapper) current).getRequest() : null;
        }
        return null;
    }
}
