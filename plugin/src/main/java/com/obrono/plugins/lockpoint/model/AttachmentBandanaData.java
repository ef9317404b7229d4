/*
 * Serializable record of one attachment's checkout state: who checked it out and the stored date
 * value, whether through WebDAV, whether a warning email was sent, the owning page id and file
 * name, and a set of notification strings. New instances start with version 2, nothing checked out
 * and an empty notification set. The class only holds values and keeps no consistency between
 * fields.
 */
package com.obrono.plugins.lockpoint.model;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class AttachmentBandanaData implements Serializable
{
    /**
     * A fixed serialVersionUID keeps previously stored instances readable as long as field changes
     * stay serialization-compatible.
     */
    static final long serialVersionUID = 3969209496578190105L;

    /**
     * Java deserialization runs neither this class's constructor nor these initializers, so fields
     * absent from stored data come back as null, false or 0.
     */
    private int                   version            = 2;
    private String                checkedOutUsername = null;
    private long                  checkedOutDate     = 0;

    private boolean       checkedOutWebDav    = false;
    private boolean       sentWarningEmail    = false;
    private long          pageID              = 0;
    private String        fileName            = null;
    private Set<String>   notifications       = null;

    public AttachmentBandanaData() {
        // Only new instances get this empty set; setNotifications may replace it with any set or
        // null.
        notifications = new HashSet<String>();        
    }
    
    public int getVersion()
    {
        return version;
    }

    public void setVersion(int version)
    {
        this.version = version;
    }

    public void setCheckedOutUsername(String checkedOutUsername)
    {
        this.checkedOutUsername = checkedOutUsername;
    }

    public String getCheckedOutUsername()
    {
        return checkedOutUsername;
    }

    public void setCheckedOutDate(long checkedOutDate)
    {
        this.checkedOutDate = checkedOutDate;
    }

    public long getCheckedOutDate()
    {
        return checkedOutDate;
    }

    public void setCheckedOutWebDav(boolean checkedOutWebDav)
    {
        this.checkedOutWebDav = checkedOutWebDav;
    }

    public boolean getCheckedOutWebDav()
    {
        return checkedOutWebDav;
    }

    public boolean getSentWarningEmail()
    {
        return sentWarningEmail;
    }

    public void setSentWarningEmail(boolean sentWarningEmail)
    {
        this.sentWarningEmail = sentWarningEmail;
    }

    public long getPageID()
    {
        return pageID;
    }

    public void setPageID(final long pageID)
    {
        this.pageID = pageID;
    }

    public String getFileName()
    {
        return fileName;
    }

    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }

    public void setNotifications(Set<String> notifications) {
    	this.notifications = notifications;
    }
    
    public Set<String> getNotifications() {
    	// Returns the live set, so adding to it changes this object directly.
    	return this.notifications;
    }
}
