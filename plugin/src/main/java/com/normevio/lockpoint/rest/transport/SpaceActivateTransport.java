/*
 * Carries a nullable activeInSpace flag that only deserialisation sets. Null means the flag was
 * absent from the input.
 */
package com.normevio.lockpoint.rest.transport;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class SpaceActivateTransport {

	@XmlElement
	private Boolean activeInSpace;

	public Boolean getActiveInSpace() {
		return activeInSpace;
	}
}
