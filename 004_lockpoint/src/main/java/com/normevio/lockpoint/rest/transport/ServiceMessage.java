/*
 * A single message in a response body, with a type (usually the ERROR or SUCCESS constant), a
 * title and an optional description.
 */
package com.normevio.lockpoint.rest.transport;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ServiceMessage
{
    public static final String ERROR = "error";
    public static final String SUCCESS = "success";

    @XmlElement
    private String type;
    @XmlElement
    private String title;
    @XmlElement
    private String description;

    public ServiceMessage(String type, String title, String description)
    {
        this.type = type;
        this.title = title;
        this.description = description;
    }

    /**
     * Here the description stays null, so the message carries only a type and a title.
     */
    public ServiceMessage(String type, String title)
    {
        this.type = type;
        this.title = title;
    }
}
