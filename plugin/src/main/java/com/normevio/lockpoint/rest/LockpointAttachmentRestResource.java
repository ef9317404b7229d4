/*
 * Exposes attachment lock operations over REST under /attachment: status of a single attachment,
 * lock, unlock, notification toggling, and a batch status lookup. Each single-id handler parses
 * the path id to a long and hands the servlet request to LockpointIntegrationService. It then
 * builds the response from the returned ServiceResult, using that result's own HTTP status. The
 * batch endpoint instead collects per-attachment statuses and errors into one
 * MultiStatusResponseTransport and answers with STATUS_OK.
 */
package com.normevio.lockpoint.rest;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.normevio.lockpoint.ProfilingSpan;
import com.normevio.lockpoint.Profiler;
import com.normevio.lockpoint.integration.AttachmentStatus;
import com.normevio.lockpoint.integration.LockpointIntegrationService;
import com.normevio.lockpoint.integration.ServiceResult;
import com.normevio.lockpoint.integration.ServiceResultImpl;
import com.normevio.lockpoint.rest.transport.MultiStatusResponseTransport;
import com.normevio.lockpoint.rest.transport.MultiStatusTransport;
import com.normevio.lockpoint.rest.transport.RestResultWithPayload;
import com.normevio.lockpoint.util.DateHelper;
import com.normevio.lockpoint.util.NullAcceptingDateFormat;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

@Path("/attachment")
@Consumes(APPLICATION_JSON)
@Produces(APPLICATION_JSON)
public class LockpointAttachmentRestResource {

    private static final Logger log = LoggerFactory.getLogger(LockpointAttachmentRestResource.class);
    private LockpointIntegrationService lockpointIntegrationService;
    private DateHelper dateHelper;
    /**
     * This mode string is passed to every lock and unlock call made through this resource.
     */
    private static final String LOCK_MODE = "confluence";

    public LockpointAttachmentRestResource(LockpointIntegrationService lockpointIntegrationService, DateHelper dateHelper) {
        this.lockpointIntegrationService = lockpointIntegrationService;
        this.dateHelper = dateHelper;
    }

    @AnonymousAllowed
    @GET
    @Path("/{id}")
    @Consumes(APPLICATION_JSON)
    @Produces(APPLICATION_JSON)
    public Response getAttachmentStatus(@Context HttpServletRequest request, @PathParam("id") String idStr) {
        long id;
        // An id that is not a valid long, such as "12a" or a value past Long.MAX_VALUE, is logged
        // and answered with a bodiless 500 before the service is called. The other single-id
        // handlers repeat this step.
        try {
            id = Long.parseLong(idStr);
        } catch (Exception e) {
            log.error("Invalid attachment ID: {}", idStr);
            return Response.serverError().build();
        }
        ServiceResult result;
        // On failure the whole ServiceResult becomes the body, so the caller sees the result
        // object. On success only its AttachmentStatus is sent.
        if (! (result = lockpointIntegrationService.getAttachmentStatus(request, id)).getSuccess()) {
            return Response.status(result.getHttpStatus()).entity(result).build();
        }
        return Response.status(result.getHttpStatus()).entity(result.getAttachmentStatus()).build();
    }

    @POST
    @Path("/{id}/lock")
    @Consumes(APPLICATION_JSON)
    @Produces(APPLICATION_JSON)
    public Response lockAttachment(@Context HttpServletRequest request, @PathParam("id") String idStr) {
        long id;
        try {
            id = Long.parseLong(idStr);
        } catch (Exception e) {
            log.error("Invalid attachment ID: {}", idStr);
            return Response.serverError().build();
        }
        // Unlike the status read, lock and unlock return the full ServiceResult whether or not the
        // call succeeded.
        ServiceResult result = lockpointIntegrationService.lockAttachment(request, LOCK_MODE, id);
        return Response.status(result.getHttpStatus()).entity(result).build();
    }

    @POST
    @Path("/{id}/unlock")
    @Consumes(APPLICATION_JSON)
    @Produces(APPLICATION_JSON)
    public Response unlockAttachment(@Context HttpServletRequest request, @PathParam("id") String idStr) {
        long id;
        try {
            id = Long.parseLong(idStr);
        } catch (Exception e) {
            log.error("Invalid attachment ID: {}", idStr);
            return Response.serverError().build();
        }
        ServiceResult result = lockpointIntegrationService.unlockAttachment(request, LOCK_MODE, id);
        return Response.status(result.getHttpStatus()).entity(result).build();
    }

    @POST
    @Path("/{id}/notify")
    @Consumes(APPLICATION_JSON)
    @Produces(APPLICATION_JSON)
    public Response setAttachmentNotification(@Context HttpServletRequest request, @PathParam("id") String idStr, @QueryParam("enableNotification") Boolean enable) {
        long id;
        try {
            id = Long.parseLong(idStr);
        } catch (Exception e) {
            log.error("Invalid attachment ID: {}", idStr);
            return Response.serverError().build();
        }
        // An anonymous request has no user, so null is passed as the user name. The enable value
        // is a boxed Boolean and is null when the query parameter is absent.
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        ServiceResult result = lockpointIntegrationService.enableAttachmentNotification(request, user != null ? user.getName() : null, id, enable);
        return Response.status(result.getHttpStatus()).entity(result).build();
    }


    @POST
    @Path("/multiStatus")
    @Consumes(APPLICATION_JSON)
    @Produces(APPLICATION_JSON)
    public Response postMultiStatus(@Context HttpServletRequest request, MultiStatusTransport multiStatusTransport) {
        // The profiling span is closed by try-with-resources when the method returns.
        try (ProfilingSpan ignored = Profiler.startSpan("REST postMultiStatus")) {
            MultiStatusResponseTransport result = new MultiStatusResponseTransport();

            // The user's date-time format is fetched once and shared by every per-attachment
            // lookup instead of being resolved for each id.
            NullAcceptingDateFormat sdf = dateHelper.getDateTimeFormatForUser(AuthenticatedUserThreadLocal.get());
            // Each id is handled on its own: a null status or any Throwable records that id as an
            // error and the loop continues, so one attachment cannot fail the batch. For ids 1, 2
            // and 3 with 2 throwing, the reply holds statuses for 1 and 3 and an error for 2.
            multiStatusTransport.getAttachmentIds().forEach(attachmentId -> {
                        try {
                            AttachmentStatus status = lockpointIntegrationService.getExpressAttachmentStatus(attachmentId, sdf);
                            if (status != null) {
                                result.addAttachment(status);
                            } else {
                                result.addError(attachmentId);
                            }
                        } catch (Throwable t) {
                            log.error("Caught error requesting status for attachmentId " + attachmentId, t);
                            result.addError(attachmentId);
                        }
                    }
            );

            // The HTTP status here is fixed at STATUS_OK, so per-attachment failures appear only
            // inside the payload.
            return Response.status(ServiceResultImpl.STATUS_OK).entity(new RestResultWithPayload<>(result)).build();
        }
    }
}
