/*
 * Wraps a list of service messages as a response body. The three single-message constructors
 * funnel into a one-element list, while the list constructor stores the caller's list as it is.
 */
package com.normevio.lockpoint.rest.transport;

import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestResult {

    @XmlElement private List<ServiceMessage> messages;

    /**
     * Both title-based constructors build an error message, and this one leaves the description
     * null.
     */
    public RestResult(String title) {
        this(new ServiceMessage(ServiceMessage.ERROR, title, null));
    }

    public RestResult(String title, String description) {
        this(new ServiceMessage(ServiceMessage.ERROR, title, description));
    }

    /**
     * Collections.singletonList yields an immutable one-element list, so messages cannot be added
     * to it later.
     */
    public RestResult(ServiceMessage message) {
        this.messages = Collections.singletonList(message);
    }

    public RestResult(List<ServiceMessage> messages) {
        this.messages = messages;
    }
}
