/*
 * Response body that pairs an AdminFeaturesTransport feature set with a flag for whether the
 * license is valid. Both fields are set only through the constructor.
 */
package com.normevio.lockpoint.rest.transport;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class AdminFeaturesResponseTransport
{
    @XmlElement
    private AdminFeaturesTransport featureSet;

    @XmlElement
    private boolean validLicense;

    public AdminFeaturesResponseTransport(AdminFeaturesTransport featureSet, boolean validLicense)
    {
        this.featureSet = featureSet;
        this.validLicense = validLicense;
    }
}
