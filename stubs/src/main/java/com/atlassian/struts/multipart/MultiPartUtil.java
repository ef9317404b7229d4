/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.struts.multipart;

import javax.servlet.http.HttpServletRequest;

/** Finds the multipart parse of a request. */
public final class MultiPartUtil {
    private MultiPartUtil() {
    }

    /** Null when the request was not parsed as multipart by AtlassianJakartaMultiPartRequest. */
    public static AtlassianJakartaMultiPartRequest unwrapMultiPartRequest(HttpServletRequest request) {
        Object parsed = request == null ? null : request.getAttribute(AtlassianJakartaMultiPartRequest.REQUEST_ATTRIBUTE);
        return parsed instanceof AtlassianJakartaMultiPartRequest ? (AtlassianJakartaMultiPartRequest) parsed : null;
    }
}
