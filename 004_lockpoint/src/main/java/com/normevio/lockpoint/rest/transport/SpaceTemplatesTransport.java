/*
 * Carries the three EmailTemplate objects of a space, under the element names warning, unlock and
 * notify.
 */
package com.normevio.lockpoint.rest.transport;

import com.normevio.lockpoint.model.EmailTemplate;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class SpaceTemplatesTransport
{
    @XmlElement(name = "warning")
    private EmailTemplate warning;

    @XmlElement(name = "unlock")
    private EmailTemplate unlock;

    @XmlElement(name = "notify")
    private EmailTemplate notify;

    /**
     * JAXB uses this constructor when reading a body, and any template missing from the body stays
     * null.
     */
    public SpaceTemplatesTransport()
    {
    }

    public SpaceTemplatesTransport(EmailTemplate warning, EmailTemplate unlock, EmailTemplate notify)
    {
        this.warning = warning;
        this.unlock = unlock;
        this.notify = notify;
    }

    public EmailTemplate getWarning() { return warning; }
    public EmailTemplate getUnlock() { return unlock; }
    public EmailTemplate getNotify() { return notify; }
}
