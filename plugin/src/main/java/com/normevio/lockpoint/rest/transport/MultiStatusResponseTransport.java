/*
 * Collects per-attachment results into a map keyed by attachment id, filled one call at a time
 * through addAttachment and addError.
 */
package com.normevio.lockpoint.rest.transport;

import com.normevio.lockpoint.integration.AttachmentStatus;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class MultiStatusResponseTransport {

    @XmlElement
    private Map<Long, AttachmentStatus> attachments = new HashMap<>();

    public void addAttachment(AttachmentStatus status) {
        attachments.put(status.getAttachmentId(), status);
    }

    /**
     * A failure is stored as a null value under the id, so the key still appears in the output. A
     * later add for the same id overwrites the earlier entry.
     */
    public void addError(long attachmentId) {
        attachments.put(attachmentId, null);
    }
}
