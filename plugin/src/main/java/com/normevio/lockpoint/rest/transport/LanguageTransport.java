/*
 * Pairs an iso value with a display name. Both are fixed by the constructor and read through
 * getters, and LanguagesTransport carries a list of these.
 */
package com.normevio.lockpoint.rest.transport;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class LanguageTransport {

	@XmlElement private String iso;
	@XmlElement private String displayName;

	public LanguageTransport(String iso, String displayName) {
		this.iso = iso;
		this.displayName = displayName;
	}

	public String getIso() {
		return iso;
	}

	public String getDisplayName() {
		return displayName;
	}
}
