/*
 * Represents one message with a type, a title and an optional description, and is serialised
 * inside RestResult.
 */
package com.normevio.lockpoint.rest.transport;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ServiceMessage {

    /**
     * These are the two type values the shown code uses. Because type is a plain String, nothing
     * restricts callers to these two values.
     */
    public static final String ERROR = "error";
    public static final String SUCCESS = "success";

    @XmlElement private String type;
    @XmlElement private String title;
    @XmlElement private String description;

    public ServiceMessage(String type, String title, String description) {
        this.type = type;
        this.title = title;
        this.description = description;
    }

    /**
     * description stays null here, which matches passing null to the three-argument form.
     */
    public ServiceMessage(String type, String title) {
        this.type = type;
        this.title = title;
    }
}
