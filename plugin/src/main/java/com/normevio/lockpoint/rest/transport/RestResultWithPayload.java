/*
 * Extends RestResult with a typed result value. The result can be paired with no messages, one
 * success message, one given message or a given list. Each constructor first passes its messages
 * to the matching superclass constructor and then sets result.
 */
package com.normevio.lockpoint.rest.transport;

import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestResultWithPayload<T> extends RestResult {

    @XmlElement public T result;

    public RestResultWithPayload(T result) {
        // An explicitly typed empty list selects the List<ServiceMessage> constructor of RestResult
        super(Collections.<ServiceMessage>emptyList());
        this.result = result;
    }

    /**
     * A bare title becomes a success message here, whereas RestResult's title constructors produce
     * errors. The description is left unset.
     */
    public RestResultWithPayload(T result, String title) {
        this(result, new ServiceMessage(ServiceMessage.SUCCESS, title));
    }

    public RestResultWithPayload(T result, ServiceMessage message) {
        super(message);
        this.result = result;
    }

    public RestResultWithPayload(T result, List<ServiceMessage> list) {
        super(list);
        this.result = result;
    }
}
