/*
 * Adapts WebWork's multipart request wrapper to the Lockpoint multipart helper interface, listing
 * uploaded file names and reporting parse errors.
 */
package com.normevio.lockpoint;

import com.normevio.lockpoint.framework.LockpointMultiPartRequestHelper;
import com.opensymphony.webwork.dispatcher.multipart.MultiPartRequestWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public final class WebWorkMultiPartHelper implements LockpointMultiPartRequestHelper {
    public final List<String> getFilenames(HttpServletRequest req) {
        // A request that was not wrapped for multipart parsing has no uploaded files, so an empty
        // list is returned.
        if (!(req instanceof MultiPartRequestWrapper)) {
            return Collections.emptyList();
        }
        final MultiPartRequestWrapper realReq = (MultiPartRequestWrapper) req;
        // A file form field may carry several filenames; they are collected in the order the
        // wrapper enumerates the fields.
        final Enumeration fileParameterNames = realReq.getFileParameterNames();
        final List filenames = new ArrayList();
        while (fileParameterNames.hasMoreElements()) {
            final String[] fileNames = realReq.getFileNames((String) fileParameterNames.nextElement());
            // Every filename of each file field is kept; fields with no filenames are
            // skipped.
            if (fileNames != null && fileNames.length != 0) {
                for (final String name : fileNames) {
                    filenames.add(name);
                }
            } 
        } 
        return filenames;
    } 

    public final boolean hasErrors(HttpServletRequest req) {
        // Non-multipart requests are reported as having errors, the same as a failed multipart
        // parse.
        if (!(req instanceof MultiPartRequestWrapper)) {
            return true;
        } 
        return ((MultiPartRequestWrapper) req).hasErrors();
    } 
}
