package com.normevio.lockpoint.rest.transport;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A user or group that holds a Lockpoint permission in a space: its name, the name shown to
 * users, and for users the address of their picture.
 */
@XmlRootElement
public class EntityPermissionTransport {

	@XmlElement private String name;
	@XmlElement private String displayName;
	@XmlElement private String avatarUrl;

	public EntityPermissionTransport(@JsonProperty("name") String name,
			@JsonProperty("displayName") String displayName,
			@JsonProperty("avatarUrl") String avatarUrl) {
		this.name = name;
		this.displayName = displayName;
		this.avatarUrl = avatarUrl;
	}

	public String getName() {
		return name;
	}
}
