/*
 * Request body holding an activeInSpace flag. getActiveInSpace returns null when the body leaves
 * the flag out.
 */
package com.normevio.lockpoint.rest.transport;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class SpaceActivateTransport
{
    @XmlElement
    private Boolean activeInSpace;

    public SpaceActivateTransport()
    {
    }

    public Boolean getActiveInSpace()
    {
        return activeInSpace;
    }
}
