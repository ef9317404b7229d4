package com.normevio.lockpoint.rest.transport;

import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * Used to represent an empty payload in transport.
 */
@XmlRootElement
public class EmptyPayload
{
    /**
     * One shared instance for every empty result; it has no fields to serialize.
     */
    public static EmptyPayload EMPTY = new EmptyPayload();
}
