/*
 * Bean holding a space's warning and unlock timeouts together with a flag saying whether to use
 * the system defaults.
 */
package com.normevio.lockpoint.rest.transport;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class SpaceTimeoutsTransport
{
    @XmlElement(name = "warningTimeout")
    private long warningTimeout;

    @XmlElement(name = "unlockTimeout")
    private long unlockTimeout;

    @XmlElement(name = "useSystemDefaults")
    private boolean useSystemDefaults;

    /**
     * When JAXB reads a body through this constructor, missing fields keep their primitive
     * defaults: 0 for the timeouts and false for useSystemDefaults.
     */
    public SpaceTimeoutsTransport()
    {
    }

    /**
     * Arguments run warning, unlock, flag. Both timeouts are longs, so swapping them still
     * compiles.
     */
    public SpaceTimeoutsTransport(long warningTimeout, long unlockTimeout, boolean useSystemDefaults)
    {
        this.warningTimeout = warningTimeout;
        this.unlockTimeout = unlockTimeout;
        this.useSystemDefaults = useSystemDefaults;
    }

    public boolean isUseSystemDefaults()
    {
        return useSystemDefaults;
    }

    public long getWarningTimeout()
    {
        return warningTimeout;
    }

    public long getUnlockTimeout()
    {
        return unlockTimeout;
    }
}
