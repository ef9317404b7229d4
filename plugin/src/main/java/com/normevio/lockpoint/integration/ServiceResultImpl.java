/*
 * Serializable result holder that JAXB writes through its annotated fields, filled once by the
 * constructor.
 */
package com.normevio.lockpoint.integration;

import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ServiceResultImpl implements ServiceResult {

    /**
     * Values come from JAX-RS Response.Status: 200, 404, 403 and 406.
     */
    public static final int STATUS_OK = Response.Status.OK.getStatusCode();
    public static final int STATUS_NOT_FOUND = Response.Status.NOT_FOUND.getStatusCode();
    public static final int STATUS_FORBIDDEN = Response.Status.FORBIDDEN.getStatusCode();
    public static final int STATUS_NOT_ACCEPTABLE = Response.Status.NOT_ACCEPTABLE.getStatusCode();

    @XmlElement
    private Boolean success;

    @XmlElement
    private int httpStatus;

    @XmlElement
    private String errorMessageHtml;

    @XmlElement
    private String renderedLockStatusHtml;

    /**
     * JAXB cannot bind the AttachmentStatus interface, so the concrete AttachmentStatusImpl type
     * is named here for serialization.
     */
    @XmlElement(type = AttachmentStatusImpl.class)
    private AttachmentStatus attachmentStatus;


    // Default constructor
    public ServiceResultImpl() {
    }

    /**
     * Argument order differs from the field order: attachmentStatus comes before
     * renderedLockStatusHtml, so callers must keep the two straight.
     */
    public ServiceResultImpl(Boolean success, int httpStatus, String errorMessageHtml, AttachmentStatus attachmentStatus,
                             String renderedLockStatusHtml) {
        this.success = success;
        this.httpStatus = httpStatus;
        this.errorMessageHtml = errorMessageHtml;
        this.renderedLockStatusHtml = renderedLockStatusHtml;
        this.attachmentStatus = attachmentStatus;
    }

    @Override
    public String getErrorMessageHtml() {
        return errorMessageHtml;
    }


    @Override
    public Boolean getSuccess() {
        return success;
    }


    @Override
    public int getHttpStatus() {
        return httpStatus;
    }


    @Override
    public String getRenderedLockStatusHtml() {
        return renderedLockStatusHtml;
    }

    @Override
    public AttachmentStatus getAttachmentStatus() {
        return attachmentStatus;
    }
}
