/*
 * Bundles a userDefault value with a list of LanguageTransport entries. The constructor stores the
 * list reference as given, so later changes to the caller's list show through getLanguages.
 */
package com.normevio.lockpoint.rest.transport;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class LanguagesTransport {

	@XmlElement private String userDefault;
	@XmlElement private List<LanguageTransport> languages;

	public LanguagesTransport(String userDefault, List<LanguageTransport> languages) {
		this.userDefault = userDefault;
		this.languages = languages;
	}

	public String getUserDefault() {
		return userDefault;
	}

	public List<LanguageTransport> getLanguages() {
		return languages;
	}
}
