/*
 * Turns every ReadOnlyException that escapes a REST resource into a 405 response. The body is one
 * shared RestError built when the class loads, so each such response carries the same reason,
 * status code and data flags whatever the exception says.
 */
package com.normevio.lockpoint.rest;

import com.atlassian.confluence.api.service.exceptions.ReadOnlyException;

import javax.annotation.Priority;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Handles scenarios where ReadOnlyException is thrown, answering with a 405 read-only error.
 */
@Provider
@Priority(5000)
public class RestExceptionMapper implements ExceptionMapper<ReadOnlyException> {

    /**
     * Error body returned for read-only mode.
     */
    @XmlRootElement
    public static class RestError {
        /**
         * Details of the read-only error.
         */
        @XmlRootElement
        public static class RestErrorData {
            @XmlElement
            public boolean allowedInReadOnlyMode = true;
            @XmlElement
            public boolean authorized = false;
            @XmlElement
            public String[] errors = new String[0];
            @XmlElement
            public boolean successful = false;
            @XmlElement
            public boolean valid = true;
        }
        /**
         * The reason and statusCode fields are fixed defaults that match the METHOD_NOT_ALLOWED
         * status set in toResponse.
         */
        @XmlElement
        public String reason = "READ_ONLY";

        @XmlElement
        public int statusCode = 405;

        @XmlElement
        public RestErrorData data = new RestErrorData();
    }

    /**
     * Built once and reused for every response.
     */
    private static final RestError REST_ERROR = new RestError();

    @Context Request request;

    /**
     * The exception itself is not read. Only its type selects this mapper.
     */
    @Override
    public Response toResponse(final ReadOnlyException e) {
        return Response.status(Response.Status.METHOD_NOT_ALLOWED).entity(REST_ERROR).build();
    }
}
