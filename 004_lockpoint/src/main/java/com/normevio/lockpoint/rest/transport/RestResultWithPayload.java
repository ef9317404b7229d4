/*
 * Extends RestResult with a typed result payload placed next to the messages.
 */
package com.normevio.lockpoint.rest.transport;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Collections;
import java.util.List;

@XmlRootElement
public class RestResultWithPayload<T> extends RestResult
{
    @XmlElement
    public T result;

    public RestResultWithPayload(T result)
    {
        // An empty message list means the response carries only the payload.
        super(Collections.emptyList());
        this.result = result;
    }

    public RestResultWithPayload (T result, String title)
    {
        // A title alone becomes a SUCCESS message here, whereas RestResult(String) makes an ERROR
        // message.
        this(result, new ServiceMessage(ServiceMessage.SUCCESS, title));
    }

    public RestResultWithPayload(T result, ServiceMessage message)
    {
        super(message);
        this.result = result;
    }

    public RestResultWithPayload(T result, List<ServiceMessage> messages)
    {
        super(messages);
        this.result = result;
    }

}
