/*
 * Carries five nullable feature switches between the REST layer and its callers. An instance
 * starts empty through the no-arg constructor and is filled by chaining the setters, each of which
 * returns the same object. The getters read the values back, and toString renders all five in one
 * line.
 */
package com.normevio.lockpoint.rest.transport;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class AdminFeaturesTransport {

	/**
	 * The switches are Boolean rather than boolean, so each can be null when no value was
	 * supplied. Unboxing a null getter result into a boolean throws a NullPointerException.
	 */
	@XmlElement
	private Boolean showAttachmentOwners;
	
	@XmlElement
	private Boolean enableVisioDocuments;
	
	@XmlElement
	private Boolean enableProjectDocuments;
	
	@XmlElement
	private Boolean smartLocking;
	
	@XmlElement
	private Boolean defaultSpaceEnabled;
	
	public AdminFeaturesTransport(){
		//no-arg constructor for XML serialisation.
	}
	
	public Boolean isShowAttachmentOwners() {
		return showAttachmentOwners;
	}

	public Boolean isEnableVisioDocuments() {
		return enableVisioDocuments;
	}
	
	public Boolean isEnableProjectDocuments() {
		return enableProjectDocuments;
	}

	public Boolean isSmartLocking(){
		return smartLocking;
	}

	/**
	 * Unlike the other four getters, this one uses the get prefix rather than is, so its bean
	 * property name follows that prefix.
	 */
	public Boolean getDefaultSpaceEnabled() {
		return defaultSpaceEnabled;
	}

	/**
	 * Returns this so calls can chain, for example new
	 * AdminFeaturesTransport().setSmartLocking(true).setDefaultSpaceEnabled(false).
	 */
	public AdminFeaturesTransport setShowAttachmentOwners(Boolean showAttachmentOwners) {
		this.showAttachmentOwners = showAttachmentOwners;
		return this;
	}

	public AdminFeaturesTransport setEnableVisioDocuments(Boolean enableVisioDocuments) {
		this.enableVisioDocuments = enableVisioDocuments;
		return this;
	}

	public AdminFeaturesTransport setEnableProjectDocuments(Boolean enableProjectDocuments) {
		this.enableProjectDocuments = enableProjectDocuments;
		return this;
	}

	public AdminFeaturesTransport setSmartLocking(Boolean smartLocking) {
		this.smartLocking = smartLocking;
		return this;
	}

	public AdminFeaturesTransport setDefaultSpaceEnabled(Boolean defaultSpaceEnabled) {
		this.defaultSpaceEnabled = defaultSpaceEnabled;
		return this;
	}

	@Override
	public String toString() {
		return "AdminFeaturesTransport{" +
				"showAttachmentOwners=" + showAttachmentOwners +
				", enableVisioDocuments=" + enableVisioDocuments +
				", enableProjectDocuments=" + enableProjectDocuments +
				", smartLocking=" + smartLocking +
				", defaultSpaceEnabled=" + defaultSpaceEnabled +
				'}';
	}
}
