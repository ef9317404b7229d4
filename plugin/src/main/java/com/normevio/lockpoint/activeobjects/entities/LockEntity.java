/*
 * Declares the ActiveObjects table LPLOCK, which records one lock on an attachment: its space, who
 * holds it, when it was taken, whether it was taken through WebDAV, whether the warning email went
 * out, and a free-form notifications text. @Preload("*") makes queries fetch all columns at once.
 */
package com.normevio.lockpoint.activeobjects.entities;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("LPLOCK")
@Preload("*")
public interface LockEntity extends Entity {

    /**
     * Indexed so that locks can be looked up by attachment, and by space below.
     */
    @Indexed
    @NotNull
    public long getAttachmentId();

    @Indexed
    @NotNull
    public void setAttachmentId(long attachmentId);

    @Indexed
    @NotNull
    public long getSpaceId();

    @Indexed
    @NotNull
    public void setSpaceId(long spaceId);

    @NotNull
    public String getOwner();

    @NotNull
    public void setOwner(String owner);

    @NotNull
    public long getLockedDate();

    @NotNull
    public void setLockedDate(Long lockedDate);

    @NotNull
    public boolean getLockedWithWebDav();

    @NotNull
    public void setLockedWithWebDav(boolean lockedWithWebDav);

    @NotNull
    public boolean getSentWarningEmail();

    @NotNull
    public void setSentWarningEmail(boolean sentWarningEmail);

    @StringLength(StringLength.UNLIMITED)
    public String getNotifications();

    @StringLength(StringLength.UNLIMITED)
    public void setNotifications(String notifications);
}
