/*
 * Serializable plugin-wide settings made of five Boolean flags that all default to true, plus the
 * key constant under which the object is stored. The fields are boxed so that a flag missing from
 * stored data arrives as null and readResolve can replace it with its default. The getters return
 * primitive boolean by unboxing, so they rely on each field being non-null.
 */
package com.obrono.plugins.lockpoint.model;

import java.io.Serializable;

public class GlobalPluginData implements Serializable
{
    static final long serialVersionUID = 2170439959697935785L;
    public static final transient String PLUGIN_DATA_BANDANA_KEY = "com.obrono.plugins.lockpoint.GlobalPluginData";

    /**
     * Each default feeds both the field initializer for new objects and readResolve for
     * deserialized ones.
     */
    private static final boolean SHOW_ATTACHMENT_OWNERS_DEFAULT   = true;
    private static final boolean ENABLE_PROJECT_DOCUMENTS_DEFAULT = true;
    private static final boolean ENABLE_VISIO_DOCUMENTS_DEFAULT   = true;
    private static final boolean PERMIT_UPLOAD_WITHOUT_LOCK_DEFAULT = true;
    private static final boolean ENABLE_SPACE_DEFAULT = true;

    private Boolean showAttachmentOwners     = SHOW_ATTACHMENT_OWNERS_DEFAULT;
    private Boolean enableProjectDocuments   = ENABLE_PROJECT_DOCUMENTS_DEFAULT;
    private Boolean enableVisioDocuments     = ENABLE_VISIO_DOCUMENTS_DEFAULT;
    private Boolean permitUploadWithoutLock  = PERMIT_UPLOAD_WITHOUT_LOCK_DEFAULT;
    private Boolean defaultSpaceEnabled = ENABLE_SPACE_DEFAULT;

    // Fields missing from older serialized data fall back to their defaults
    private Object readResolve()
    {
        // Each flag is checked on its own: stored data holding only showAttachmentOwners = false
        // keeps false there, and the other four become true.
        if ( this.showAttachmentOwners == null )
        {
            this.showAttachmentOwners = SHOW_ATTACHMENT_OWNERS_DEFAULT;
        }

        if ( this.enableProjectDocuments == null )
        {
            this.enableProjectDocuments = ENABLE_PROJECT_DOCUMENTS_DEFAULT;
        }

        if ( this.enableVisioDocuments == null )
        {
            this.enableVisioDocuments = ENABLE_VISIO_DOCUMENTS_DEFAULT;
        }

        if ( this.permitUploadWithoutLock == null )
        {
            this.permitUploadWithoutLock = PERMIT_UPLOAD_WITHOUT_LOCK_DEFAULT;
        }

        if ( this.defaultSpaceEnabled == null )
        {
            this.defaultSpaceEnabled = ENABLE_SPACE_DEFAULT;
        }

        // Returning this keeps the deserialized object itself rather than a substitute.
        return this;
    }

    /**
     * Accepts null, which a later getPermitUploadWithoutLock call would unbox into a
     * NullPointerException.
     */
    public void setPermitUploadWithoutLock( Boolean permitUploadWithoutCheckout )
    {
        this.permitUploadWithoutLock = permitUploadWithoutCheckout;
    }

    public boolean getPermitUploadWithoutLock()
    {
        return permitUploadWithoutLock;
    }

    public void setShowAttachmentOwners( Boolean showAttachmentOwners )
    {
        this.showAttachmentOwners = showAttachmentOwners;
    }

    public boolean getShowAttachmentOwners()
    {
        // Unboxing throws NullPointerException if the setter was given null.
        return showAttachmentOwners;
    }

    public boolean getEnableProjectDocuments()
    {
        return enableProjectDocuments;
    }

    public void setEnableProjectDocuments( Boolean enableProjectDocuments )
    {
        this.enableProjectDocuments = enableProjectDocuments;
    }

    public boolean getEnableVisioDocuments()
    {
        return enableVisioDocuments;
    }

    public void setEnableVisioDocuments( Boolean enableVisioDocuments )
    {
        this.enableVisioDocuments = enableVisioDocuments;
    }

    @Deprecated
    public boolean getDefaultSpaceEnabled()
    {
        // Still serialized and defaulted by readResolve like the other flags.
        return defaultSpaceEnabled;
    }

    @Deprecated
    public void setDefaultSpaceEnabled( Boolean defaultSpaceEnabled )
    {
        this.defaultSpaceEnabled = defaultSpaceEnabled;
    }
}
