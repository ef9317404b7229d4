package com.normevio.lockpoint.c2.model;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The JSON body of an error that a c2 filter answers: its HTTP status and message.
 */
@XmlRootElement
public class ErrorResponse {

    @XmlElement private final int statusCode;
    @XmlElement private final String message;

    public ErrorResponse(int statusCode, String message) {
        this.statusCode = statusCode;
        this.message = message;
    }
}
