/*
 * Response bean pairing a language's iso code with its display name. Both are set only by the
 * constructor and read back through getters.
 */
package com.normevio.lockpoint.rest.transport;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class LanguageTransport
{
    @XmlElement
    private String iso;

    @XmlElement
    private String displayName;

    public LanguageTransport(String iso, String displayName)
    {
        this.iso = iso;
        this.displayName = displayName;
    }

    public String getIso()
    {
        return iso;
    }

    public String getDisplayName()
    {
        return displayName;
    }
}
