/*
 * Describes one attachment as a flat record for serialisation: its ids, name and size, its
 * creator, the page holding it, and the lock holder and lock time. The constructor sets all
 * thirteen fields once, and the class exposes no getters.
 */
package com.normevio.lockpoint.rest.transport;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class AttachmentTransport {

	@XmlElement private long attachmentId;
	@XmlElement private long ceoId;
	@XmlElement private String name;
	/**
	 * size holds the raw number and displaySize a separately supplied text form. The constructor
	 * does not derive one from the other, so callers must pass matching values.
	 */
	@XmlElement private long size;
	@XmlElement private String displaySize;
	@XmlElement private String creatorDisplayName;
	@XmlElement private String creatorUserName;
	@XmlElement private String pageName;
	@XmlElement private String pageUrl;
	@XmlElement private String lockedByUserName;
	@XmlElement private String lockedByDisplayName;
	/**
	 * lockedDateDisplay and lockedDate likewise hold a text form and a Date exactly as passed in.
	 * Nothing here derives or checks either one, so both may be null.
	 */
	@XmlElement private String lockedDateDisplay;
	@XmlElement private Date lockedDate;

	public AttachmentTransport(long attachmentId, long ceoId, String name, long size, String displaySize,
							   String creatorDisplayName, String creatorUserName, String pageName, String pageUrl,
							   String lockedByUserName, String lockedByDisplayName, String lockedDateDisplay,
							   Date lockedDate) {
		this.attachmentId = attachmentId;
		this.ceoId = ceoId;
		this.name = name;
		this.size = size;
		this.displaySize = displaySize;
		this.creatorDisplayName = creatorDisplayName;
		this.creatorUserName = creatorUserName;
		this.pageName = pageName;
		this.pageUrl = pageUrl;
		this.lockedByUserName = lockedByUserName;
		this.lockedByDisplayName = lockedByDisplayName;
		this.lockedDateDisplay = lockedDateDisplay;
		this.lockedDate = lockedDate;
	}
}
