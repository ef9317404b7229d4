package com.normevio.lockpoint.rest.transport;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Placeholder for an empty payload in REST resources.
 */
@XmlRootElement
public class EmptyPayload {

    /**
     * One shared instance can be returned wherever a resource has no payload.
     */
    public static EmptyPayload EMPTY = new EmptyPayload();

}
