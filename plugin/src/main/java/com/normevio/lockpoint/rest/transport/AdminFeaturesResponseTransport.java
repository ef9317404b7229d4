/*
 * Wraps a set of feature switches together with two booleans into one root element for
 * serialisation. It is filled once through its constructor and has no getters or setters.
 */
package com.normevio.lockpoint.rest.transport;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class AdminFeaturesResponseTransport {

	@XmlElement
	private AdminFeaturesTransport featureSet;
	
	@XmlElement
	private boolean supportsVisioProject;
	
	@XmlElement
	private boolean validLicense;
	
	public AdminFeaturesResponseTransport(AdminFeaturesTransport featureSet, boolean supportsVisioProject, boolean validLicense){
		this.featureSet = featureSet;
		this.supportsVisioProject = supportsVisioProject;
		this.validLicense = validLicense;
	}
}
