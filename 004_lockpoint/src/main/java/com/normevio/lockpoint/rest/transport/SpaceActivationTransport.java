/*
 * Response bean describing a space's activation state together with the caller's Lockpoint admin
 * and space admin roles.
 */
package com.normevio.lockpoint.rest.transport;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class SpaceActivationTransport
{
    /**
     * Only activeInSpace can be null. nillable makes JAXB write null as an explicit nil element
     * instead of leaving the field out.
     */
    @XmlElement(nillable = true)
    private Boolean activeInSpace;

    /**
     * The remaining fields are primitives, so they are always present in the output and default to
     * false.
     */
    @XmlElement
    private boolean systemDefault;

    @XmlElement
    private boolean currentlyEnabled;

    @XmlElement
    private boolean lockpointAdmin;

    @XmlElement
    private boolean spaceAdmin;

    public SpaceActivationTransport(Boolean activeInSpace, boolean systemDefault,
                                    boolean currentlyEnabled, boolean lockpointAdmin,
                                    boolean spaceAdmin)
    {
        this.activeInSpace = activeInSpace;
        this.systemDefault = systemDefault;
        this.currentlyEnabled = currentlyEnabled;
        this.lockpointAdmin = lockpointAdmin;
        this.spaceAdmin = spaceAdmin;
    }
}
