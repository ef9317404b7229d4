package com.normevio.lockpoint.rest.transport;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

/**
 * Used to unmarshal a request body listing attachment ids.
 */
@XmlRootElement
public class MultiStatusTransport
{
    @XmlElement
    private List<Long> attachmentIds;

    /**
     * The field has no initializer, so this is null when the body had no attachmentIds. Handle
     * null as well as empty.
     */
    public List<Long> getAttachmentIds()
    {
        return attachmentIds;
    }
}
