/*
 * Read-only outcome of an integration call, including its HTTP status and HTML fragments.
 */
package com.normevio.lockpoint.integration;

public interface ServiceResult {
    Boolean getSuccess();
    int getHttpStatus();
    String getErrorMessageHtml();
    String getRenderedLockStatusHtml();
    AttachmentStatus getAttachmentStatus();
}
