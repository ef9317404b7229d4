/*
 * Static helpers that build localized error titles and throw 403 WebApplicationExceptions whose
 * entity is a RestResult. The space resources use them so that every refusal has the same body
 * shape.
 */
package com.normevio.lockpoint.rest;

import com.atlassian.sal.api.message.I18nResolver;
import com.normevio.lockpoint.rest.transport.RestResult;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

public class RestUtil {
    public static void throwNoAccessError(final String title, final String description) {
        throw new WebApplicationException(Response.status(Response.Status.FORBIDDEN)
                .entity(new RestResult(title, description)).build());
    }

    /**
     * Always throws, so no caller statement after it runs.
     */
    public static void throwNoAccessError(final I18nResolver resolver, final boolean isForWrite) {
        throwNoAccessError(
                getErrorTitle(resolver, isForWrite),
                resolver.getText("com.obrono.plugins.lockpoint.noPermissionForAction"));
    }

    /**
     * The write flag picks the "error applying changes" title key, and otherwise the "can't fetch
     * data" key.
     */
    public static String getErrorTitle(final I18nResolver resolver, final boolean isForWrite) {
        return resolver.getText(isForWrite
                ? "com.obrono.plugins.lockpoint.errorApplyingChanges"
                : "com.obrono.plugins.lockpoint.cantFetchData");
    }
}
