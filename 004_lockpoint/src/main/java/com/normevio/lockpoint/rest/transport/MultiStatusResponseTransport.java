/*
 * Response body that maps each attachment id to its AttachmentStatus.
 */
package com.normevio.lockpoint.rest.transport;

import com.normevio.lockpoint.integration.AttachmentStatus;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.HashMap;
import java.util.Map;

@XmlRootElement
public class MultiStatusResponseTransport
{
    @XmlElement
    private Map<Long, AttachmentStatus> attachments = new HashMap<>();

    public MultiStatusResponseTransport()
    {
    }

    public void addAttachment(AttachmentStatus attachmentStatus)
    {
        // The key comes from the status itself, and a repeated id replaces the earlier entry, so
        // the last call for an id wins.
        this.attachments.put(attachmentStatus.getAttachmentId(), attachmentStatus);
    }

    public void addError(long attachmentId)
    {
        // An error is stored as the id with a null value, so a failed attachment still appears in
        // the map but has no status.
        this.attachments.put(attachmentId, null);
    }
}
