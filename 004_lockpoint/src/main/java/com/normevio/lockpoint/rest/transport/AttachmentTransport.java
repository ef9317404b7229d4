/*
 * Response bean describing one attachment: its ids, name and size, who created it, the page it is
 * on, and who locked it and when. Every field is filled by the single thirteen-argument
 * constructor, and the class has no getters.
 */
package com.normevio.lockpoint.rest.transport;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Date;

@XmlRootElement
public class AttachmentTransport
{
    @XmlElement
    private long attachmentId;
    @XmlElement
    private long ceoId;
    @XmlElement
    private String name;
    /**
     * The raw size and the displaySize text are stored separately, and the constructor does not
     * derive one from the other.
     */
    @XmlElement
    private long size;
    @XmlElement
    private String displaySize;
    @XmlElement
    private String creatorDisplayName;
    @XmlElement
    private String creatorUserName;
    @XmlElement
    private String pageName;
    @XmlElement
    private String pageUrl;
    @XmlElement
    private String lockedByUserName;
    @XmlElement
    private String lockedByDisplayName;
    /**
     * lockedDateDisplay is stored next to the raw lockedDate and is not computed from it, so the
     * caller must keep the two consistent.
     */
    @XmlElement
    private String lockedDateDisplay;
    @XmlElement
    private Date lockedDate;

    /**
     * Arguments follow field order, and many of them are Strings next to each other, so swapping
     * two of them still compiles and silently mislabels the output.
     */
    public AttachmentTransport(long attachmentId, long ceoId, String name, long size, String displaySize, String creatorDisplayName, String creatorUserName, String pageName, String pageUrl, String lockedByUserName, String lockedByDisplayName, String lockedDateDisplay, Date lockedDate)
    {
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
