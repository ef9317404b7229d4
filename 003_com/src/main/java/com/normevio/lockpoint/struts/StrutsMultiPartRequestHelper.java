/*
 * Reads a Struts multipart request through the Atlassian multipart helper to report its uploaded
 * file names and whether parsing recorded errors. Both public methods unwrap the servlet request
 * first. A request that yields no multipart wrapper is reported as having no files and no errors.
 */
package com.normevio.lockpoint.struts;

import com.atlassian.struts.multipart.AtlassianJakartaMultiPartRequest;
import com.atlassian.struts.multipart.MultiPartUtil;
import com.normevio.lockpoint.framework.LockpointMultiPartRequestHelper;

import javax.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.springframework.stereotype.Component;

@Component("lockpointMultiPartRequestHelper")
public class StrutsMultiPartRequestHelper implements LockpointMultiPartRequestHelper
{
    /**
     * Callers treat a null result as a request that is not multipart.
     */
    private static AtlassianJakartaMultiPartRequest toMultiPartRequest(HttpServletRequest request)
    {
        return MultiPartUtil.unwrapMultiPartRequest(request);
    }

    @Override
    public List<String> getFilenames(HttpServletRequest request)
    {
        AtlassianJakartaMultiPartRequest multiPartRequest = toMultiPartRequest(request);
        if (multiPartRequest == null) {
            return Collections.emptyList();
        }

        Enumeration fileParams = multiPartRequest.getFileParameterNames();
        List<String> filenames = new ArrayList<>();
        while (fileParams.hasMoreElements()) {
            // A parameter whose lookup returns null or an empty array adds nothing. For example,
            // parameter a with two files and parameter b with none give a two-name list, in
            // enumeration order.
            String[] fileNames = multiPartRequest.getFileNames((String) fileParams.nextElement());
            // every file name of each file parameter is collected
            if (fileNames != null && fileNames.length != 0) {
                filenames.addAll(Arrays.asList(fileNames));
            }
        }
        return filenames;
    }

    @Override
    public boolean hasErrors(HttpServletRequest request)
    {
        AtlassianJakartaMultiPartRequest multiPartRequest = toMultiPartRequest(request);
        if (multiPartRequest == null) {
            return false;
        }

        return multiPartRequest.hasErrors();
    }
}
