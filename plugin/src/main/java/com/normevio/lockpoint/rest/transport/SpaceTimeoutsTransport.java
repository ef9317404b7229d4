/*
 * Carries two timeout values and a flag for using system defaults. Jackson builds the object
 * through the annotated constructor, and callers read the values through getters.
 */
package com.normevio.lockpoint.rest.transport;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.annotate.JsonProperty;

@XmlRootElement
public class SpaceTimeoutsTransport {

	@XmlElement
	private long warningTimeout;
	
	@XmlElement
	private long unlockTimeout;
	
	@XmlElement
	private boolean useSystemDefaults;

	public SpaceTimeoutsTransport(@JsonProperty("warningTimeout") long warningTimeout,
			@JsonProperty("unlockTimeout") long unlockTimeout,
			@JsonProperty("useSystemDefaults") boolean useSystemDefaults) {
		this.warningTimeout = warningTimeout;
		this.unlockTimeout = unlockTimeout;
		this.useSystemDefaults = useSystemDefaults;
	}

	public boolean isUseSystemDefaults() {
		return useSystemDefaults;
	}

	public long getWarningTimeout() {
		return warningTimeout;
	}

	public long getUnlockTimeout() {
		return unlockTimeout;
	}
}
