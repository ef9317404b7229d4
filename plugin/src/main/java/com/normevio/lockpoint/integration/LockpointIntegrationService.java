/*
 * Declares the calls through which clients lock, unlock and query attachments and switch lock
 * notifications on or off. The older overloads take a user name, a content id and a filename. The
 * newer ones take an attachment id alone, with the HttpServletRequest passed to each call that
 * returns a ServiceResult.
 */
package com.normevio.lockpoint.integration;

import com.normevio.lockpoint.util.NullAcceptingDateFormat;

import javax.servlet.http.HttpServletRequest;

/**
 * Attachments are addressed either by content id and filename or by attachment id. Most calls
 * report through a ServiceResult.
 */
public interface LockpointIntegrationService
{
    public String getIntegrationVersion();

    public ServiceResult lockAttachment(HttpServletRequest request, String userName, String mode, long contentId, String filename);

    public ServiceResult unlockAttachment(HttpServletRequest request, String userName, String mode, long contentId, String filename);

    public ServiceResult getLegacyAttachmentStatus(HttpServletRequest request, String userName, long contentId, String filename);

    public ServiceResult getAttachmentStatus(HttpServletRequest request, long attachmentId);

    /**
     * Unlike the other status calls, this returns the AttachmentStatus directly instead of a
     * ServiceResult, and it takes a date formatter instead of a request.
     */
    AttachmentStatus getExpressAttachmentStatus(long attachmentId, NullAcceptingDateFormat format);

    public ServiceResult lockAttachment(HttpServletRequest request, String mode, long attachmentId);

    public ServiceResult unlockAttachment(HttpServletRequest request, String mode, long attachmentId);

    ServiceResult enableAttachmentNotification(HttpServletRequest request, String userName, long attachmentId, boolean enabled);

    String getLockpointVersion();
}
