/*
 * Declares what can be read from a servlet request: a list of file names and whether that request
 * has errors.
 */
package com.normevio.lockpoint.framework;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

public interface LockpointMultiPartRequestHelper {

    public List<String> getFilenames(HttpServletRequest request);

    public boolean hasErrors(HttpServletRequest request);

}
