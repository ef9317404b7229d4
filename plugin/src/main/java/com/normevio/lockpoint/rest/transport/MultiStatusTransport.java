/*
 * Carries a list of attachment ids that only deserialisation can set, since the class has no
 * constructor argument or setter for it. getAttachmentIds returns null when no list was supplied.
 */
package com.normevio.lockpoint.rest.transport;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class MultiStatusTransport {

    @XmlElement private List<Long> attachmentIds;

    public List<Long> getAttachmentIds() {
        return attachmentIds;
    }
}
