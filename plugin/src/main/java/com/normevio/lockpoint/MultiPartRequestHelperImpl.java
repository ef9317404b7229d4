/*
 * Reads upload details from a request by finding the Struts multipart wrapper through
 * FileUploadUtils and querying it. Both public methods unwrap the request again on each call. Both
 * treat a request without a multipart wrapper as having no files and no errors, so callers can
 * pass any request.
 */
package com.normevio.lockpoint;

import com.atlassian.xwork.FileUploadUtils;
import com.normevio.lockpoint.framework.LockpointMultiPartRequestHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts2.dispatcher.multipart.MultiPartRequestWrapper;

/**
 *
 * Reads uploaded file names and upload errors from a multipart request.
 *
 */
public final class MultiPartRequestHelperImpl implements LockpointMultiPartRequestHelper {

    /**
     * Returns null when no multipart wrapper is found in the request; both callers check for that
     * before using it.
     */
    private static MultiPartRequestWrapper getMultiPartWrapper(HttpServletRequest request) {
        return FileUploadUtils.unwrapMultiPartRequest(request);
    }

    @Override
    public final List<String> getFilenames(HttpServletRequest request) {
        MultiPartRequestWrapper multipartWrapper = getMultiPartWrapper(request);
        if (multipartWrapper == null) {
            return Collections.emptyList();
        }
        // The enumeration is raw, so each parameter name is cast to String.
        Enumeration filesEnumeration = multipartWrapper.getFileParameterNames();
        List<String> filenames = new ArrayList<>();
        while (filesEnumeration.hasMoreElements()) {
            String fileKey = (String) filesEnumeration.nextElement();
            String[] files = multipartWrapper.getFileNames(fileKey);
            // Every file name of each parameter is taken, and parameters without files are
            // skipped.
            if (files != null && files.length != 0) {
                filenames.addAll(Arrays.asList(files));
            }
        }
        // Names follow the enumeration order of the parameters, then the order within each
        // parameter; duplicate names are kept.
        return filenames;
    }

    @Override
    public final boolean hasErrors(HttpServletRequest request) {
        MultiPartRequestWrapper multipartWrapper = getMultiPartWrapper(request);
        if (multipartWrapper == null) {
            return false;
        }
        return multipartWrapper.hasErrors();
    }
}
