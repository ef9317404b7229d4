package com.normevio.lockpoint.integration;

import com.normevio.lockpoint.util.NullAcceptingDateFormat;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Operations for locking, unlocking and querying attachments. Lock and unlock come in two
 * overloads: one identifies the attachment by space key, page name and content id with an explicit
 * lock owner id, the other by filename and content id. Every call except the two version getters
 * and getExpressAttachmentStatus takes the current request. That method works from a content id
 * alone and returns an AttachmentStatus directly rather than a ServiceResult.
 */
public interface LockpointIntegrationService {

    /**
     * Returns the version of the Lockpoint integration APIs.
     *
     * @return the version of the Lockpoint integration APIs
     */
    String getIntegrationVersion();

    /**
     * Lock an attachment, given its space key, page name, content id, and lock owner.
     *
     * @param spaceKey String key of the Confluence space
     * @param pageName String name of the Confluence page
     * @param contentId long content id of the page containing the attachment
     * @param lockOwnerId String user id
     * @return a ServiceResult
     */
    ServiceResult lockAttachment(HttpServletRequest request, String spaceKey, String pageName, long contentId, String lockOwnerId);

    /**
     * Unlock an attachment, given its space key, page name, content id, and lock owner.
     *
     * @param spaceKey String key of the Confluence space
     * @param pageName String name of the Confluence page
     * @param contentId long content id of the page containing the attachment
     * @param lockOwnerId String user
     * @return a ServiceResult
     */
    ServiceResult unlockAttachment(HttpServletRequest request, String spaceKey, String pageName, long contentId, String lockOwnerId);

    /**
     * Get attachment status (Legacy-compatible interface)
     *
     * @return ServiceResult
     */
    ServiceResult getLegacyAttachmentStatus(HttpServletRequest request, String spaceKey, long contentId, String filename);

    /**
     * Get the status of an attachment as a ServiceResult.
     *
     * @return ServiceResult
     */
    ServiceResult getAttachmentStatus(HttpServletRequest request, long attachmentId);

    /**
     * Get the AttachmentStatus of an attachment, with dates formatted by the given format.
     *
     * @return AttachmentStatus
     */
    AttachmentStatus getExpressAttachmentStatus(long contentId, NullAcceptingDateFormat longDateFormat);

    /**
     * Lock an attachment given the content ID and filename.
     */
    ServiceResult lockAttachment(HttpServletRequest request, String filename, long contentId);


    /**
     * Unlock an attachment given the content ID and filename.
     */
    ServiceResult unlockAttachment(HttpServletRequest request, String filename, long contentId);

    /**
     * Enable or disable notification for an attachment
     *
     * @return ServiceResult
     */
    ServiceResult enableAttachmentNotification(HttpServletRequest request, String filename, long contentId, boolean requestNotification);

    /**
     * Returns the version of Lockpoint
     *
     * @return the version of Lockpoint
     */
    String getLockpointVersion();

}
