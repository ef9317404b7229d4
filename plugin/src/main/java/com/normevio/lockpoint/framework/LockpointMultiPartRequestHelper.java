package com.normevio.lockpoint.framework;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Abstraction over the Struts/XWork multipart-request parsing. The implementation
 * is selected at runtime by Confluence version (see
 * {@link LockpointMultiPartRequestHelperFactoryBean}).
 */
public interface LockpointMultiPartRequestHelper
{
    /**
     * Returns the filenames of the files uploaded with the request.
     *
     * @param request the request
     * @return the uploaded filenames
     */
    List<String> getFilenames(HttpServletRequest request);

    /**
     * Whether parsing the multipart content of the request reported errors.
     *
     * @return {@code true} if parsing the request reported errors
     */
    boolean hasErrors(HttpServletRequest request);
}
