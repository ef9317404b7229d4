/*
 * Bean for three feature flags that can be read from or written to a JAXB body. The flags are
 * Boolean objects, so each one can be null as well as true or false. The setters return this, so a
 * caller can chain them, as in new
 * AdminFeaturesTransport().setSmartLocking(true).setShowAttachmentOwners(false).
 */
package com.normevio.lockpoint.rest.transport;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class AdminFeaturesTransport
{
    @XmlElement
    private Boolean showAttachmentOwners;
    @XmlElement
    private Boolean smartLocking;
    @XmlElement
    private Boolean defaultSpaceEnabled;

    /**
     * JAXB needs this no-argument constructor to build an instance when it reads a body.
     */
    public AdminFeaturesTransport()
    {
    }

    /**
     * Returns null, not false, when the flag was never set or was missing from the body, so
     * unboxing it directly can throw.
     */
    public Boolean isShowAttachmentOwners()
    {
        return showAttachmentOwners;
    }

    public Boolean isSmartLocking()
    {
        return smartLocking;
    }

    public Boolean getDefaultSpaceEnabled()
    {
        return defaultSpaceEnabled;
    }

    public AdminFeaturesTransport setShowAttachmentOwners(Boolean showAttachmentOwners)
    {
        this.showAttachmentOwners = showAttachmentOwners;
        return this;
    }

    public AdminFeaturesTransport setSmartLocking(Boolean smartLocking)
    {
        this.smartLocking = smartLocking;
        return this;
    }

    public AdminFeaturesTransport setDefaultSpaceEnabled(Boolean defaultSpaceEnabled)
    {
        this.defaultSpaceEnabled = defaultSpaceEnabled;
        return this;
    }

    @Override
    public String toString()
    {
        // Prints null for each flag that is unset, which helps tell a missing flag from false in
        // logs.
        return "AdminFeaturesTransport{" +
                "showAttachmentOwners=" + showAttachmentOwners +
                ", smartLocking=" + smartLocking +
                ", defaultSpaceEnabled=" + defaultSpaceEnabled +
                '}';
    }
}
