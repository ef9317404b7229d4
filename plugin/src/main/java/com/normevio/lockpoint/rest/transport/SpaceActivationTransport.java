/*
 * Reports the activation state for a space together with a system default and three more flags.
 * All of them are set once through the constructor.
 */
package com.normevio.lockpoint.rest.transport;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@XmlRootElement
public class SpaceActivationTransport {

	/**
	 * Inclusion.ALWAYS makes Jackson write this field even when it is null, so the output keeps
	 * the key with a null value instead of omitting it. Being a Boolean, it can be unset as well
	 * as true or false.
	 */
	@XmlElement
	@JsonSerialize(include=JsonSerialize.Inclusion.ALWAYS)
	private Boolean activeInSpace;
	
	@XmlElement
	private boolean systemDefault;
	
	@XmlElement
	private boolean currentlyEnabled;
	
	@XmlElement
	private boolean lockpointAdmin;
	
	@XmlElement
	private boolean spaceAdmin;

	public SpaceActivationTransport(Boolean activeInSpace, boolean systemDefault,
			boolean currentlyEnabled, boolean lockpointAdmin, boolean spaceAdmin) {
		this.activeInSpace = activeInSpace;
		this.systemDefault = systemDefault;
		this.currentlyEnabled = currentlyEnabled;
		this.lockpointAdmin = lockpointAdmin;
		this.spaceAdmin = spaceAdmin;
	}
}
