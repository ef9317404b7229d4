/*
 * Response body that carries a list of ServiceMessage entries. The string constructors each wrap
 * one ERROR message, and the title-only form leaves the description null.
 */
package com.normevio.lockpoint.rest.transport;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Collections;
import java.util.List;

@XmlRootElement
public class RestResult
{
    @XmlElement
    private List<ServiceMessage> messages;

    public RestResult(String title)
    {
        this(new ServiceMessage(ServiceMessage.ERROR, title, null));
    }

    public RestResult(String title, String description)
    {
        this(new ServiceMessage(ServiceMessage.ERROR, title, description));
    }

    public RestResult(ServiceMessage message)
    {
        // singletonList is immutable, so this result always holds exactly one message and none can
        // be added later.
        messages = Collections.singletonList(message);
    }

    public RestResult(List<ServiceMessage> messages)
    {
        this.messages = messages;
    }
}
