/*
 * Serves attachment status reads and lock and unlock actions for Confluence pages under /content,
 * returning JSON. Each endpoint turns the page ID into a long and takes the current user name from
 * Confluence's thread-local, which is null when nobody is logged in. It then passes the request to
 * LockpointIntegrationService and turns the ServiceResult into a response that carries the
 * result's own HTTP status. Only the status GET has the anonymous-access annotations; lock and
 * unlock do not.
 */
package com.normevio.lockpoint.rest;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugins.rest.api.security.annotation.AnonymousSiteAccess;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.normevio.lockpoint.integration.LockpointIntegrationService;
import com.normevio.lockpoint.integration.ServiceResult;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path ("/content")
@Consumes ({"application/json"})
@Produces ({"application/json"})
public class LockpointContentRestResource {

    private static final Logger log = LoggerFactory.getLogger(LockpointContentRestResource.class);

    // Set once by the injecting constructor and shared by all three endpoints.
    private LockpointIntegrationService lockpointIntegrationService;

    @Inject
    public LockpointContentRestResource(LockpointIntegrationService lockpointIntegrationService) {
        this.lockpointIntegrationService = lockpointIntegrationService;
    }

    /**
     * Returns the attachment status for the given page and filename. The filename is taken from the
     * last segment of the request path.
     */
    @GET
    @AnonymousAllowed
    @AnonymousSiteAccess
    @Path ("/{pageid}/attachment/{filename}")
    @Consumes ({"application/json"})
    @Produces ({MediaType.APPLICATION_JSON, MediaType.TEXT_HTML, MediaType.TEXT_PLAIN, MediaType.APPLICATION_XML, MediaType.APPLICATION_ATOM_XML})
    public Response getAttachmentStatus(final @Context HttpServletRequest request, @PathParam("pageid") final String pageId, @PathParam("filename") final String filename) {
        long pageIdL;

        // A non-numeric or out-of-range ID such as "12a" or "99999999999999999999" is caught here
        // and answered with a bodiless 500.
        try {
            pageIdL = Long.parseLong(pageId);
        } catch (Exception e) {
            log.error("Invalid page ID: {}", pageId);
            return Response.serverError().build();
        }

        // The filename path parameter is not used here; the name is read again from the end of the
        // raw request path.
        String realFilename = getRealFilename(request);

        ServiceResult serviceResult = lockpointIntegrationService.getLegacyAttachmentStatus(request, getCurrentUsername(), pageIdL, realFilename);

        return buildAttachmentStatusResponse(serviceResult);
    }

    // Returns everything after the last slash of getPathInfo, so a path ending in
    // "/attachment/report.pdf" gives "report.pdf" and a path ending in a slash gives an empty
    // string. The IllegalStateException is not caught by the caller.
    private String getRealFilename(HttpServletRequest request) {
        String pathInfo = request.getPathInfo();
        int lastIndex = pathInfo.lastIndexOf('/');
        if (lastIndex == -1) {
            throw new IllegalStateException("Could not find slash in pathInfo");
        }
        return pathInfo.substring(lastIndex + 1);
    }

    @POST
    @Path ("/{pageid}/attachment/{filename}/lock")
    @Consumes ({"application/json"})
    @Produces ({MediaType.APPLICATION_JSON})
    public Response lockAttachment(final @Context HttpServletRequest request, @PathParam("pageid") final String pageId, @PathParam("filename") final String filename) {
        long pageIdL;

        try {
            pageIdL = Long.parseLong(pageId);
        } catch (Exception e) {
            log.error("Invalid page ID: {}", pageId);
            return Response.serverError().build();
        }

        // Unlike the status read, lock and unlock pass the filename path parameter as JAX-RS
        // supplies it, together with the fixed "confluence" argument.
        ServiceResult serviceResult = lockpointIntegrationService.lockAttachment(request, getCurrentUsername(), "confluence", pageIdL, filename);

        return buildServiceResultResponse(serviceResult);
    }

    @POST
    @Path ("/{pageid}/attachment/{filename}/unlock")
    @Consumes ({"application/json"})
    @Produces ({MediaType.APPLICATION_JSON})
    public Response unlockAttachment(final @Context HttpServletRequest request, @PathParam("pageid") final String pageId, @PathParam("filename") final String filename) {
        long pageIdL;

        try {
            pageIdL = Long.parseLong(pageId);
        } catch (Exception e) {
            log.error("Invalid page ID: {}", pageId);
            return Response.serverError().build();
        }

        ServiceResult serviceResult = lockpointIntegrationService.unlockAttachment(request, getCurrentUsername(), "confluence", pageIdL, filename);

        return buildServiceResultResponse(serviceResult);
    }

    // A null result is passed on to the service unchanged.
    private String getCurrentUsername() {
        final ConfluenceUser user = AuthenticatedUserThreadLocal.get();

        if (user != null) {
            return user.getName();
        }
        return null;
    }

    // Both branches build the same response: the whole ServiceResult as the JSON body, with its
    // HTTP status.
    private Response buildServiceResultResponse(final ServiceResult result) {
        if (!result.getSuccess()) {
            return Response.status(result.getHttpStatus()).type(MediaType.APPLICATION_JSON).entity(result).build();
        }

        return Response.status(result.getHttpStatus()).type(MediaType.APPLICATION_JSON).entity(result).build();
    }

    // On failure the body is the whole ServiceResult, and on success it is only
    // getAttachmentStatus(); in both cases the status code comes from the result.
    private Response buildAttachmentStatusResponse(final ServiceResult serviceResult) {
        if (!serviceResult.getSuccess()) {
            return Response.status(serviceResult.getHttpStatus()).type(MediaType.APPLICATION_JSON).entity(serviceResult).build();
        }

        return Response.status(serviceResult.getHttpStatus()).type(MediaType.APPLICATION_JSON).entity(serviceResult.getAttachmentStatus()).build();
    }
}
