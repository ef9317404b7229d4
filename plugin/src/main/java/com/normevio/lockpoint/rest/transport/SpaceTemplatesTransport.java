/*
 * Holds three EmailTemplate values under the names warning, unlock and notify. They are sent and
 * received as one object and read back through getters.
 */
package com.normevio.lockpoint.rest.transport;

import com.normevio.lockpoint.model.EmailTemplate;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.annotate.JsonProperty;

@XmlRootElement
public class SpaceTemplatesTransport {

	@XmlElement
	private EmailTemplate warning;
	
	@XmlElement
	private EmailTemplate unlock;
	
	@XmlElement
	private EmailTemplate notify;
	
	public SpaceTemplatesTransport(@JsonProperty("warning") EmailTemplate warning,
			@JsonProperty("unlock") EmailTemplate unlock,
			@JsonProperty("notify") EmailTemplate notify) {
		this.warning = warning;
		this.unlock = unlock;
		this.notify = notify;
	}

	public EmailTemplate getWarning() {
		return warning;
	}

	public EmailTemplate getUnlock() {
		return unlock;
	}

	public EmailTemplate getNotify() {
		return notify;
	}
}
