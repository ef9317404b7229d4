/*
 * Declares global on/off settings, read as primitive booleans and written through Boolean setters:
 * showing attachment owners, uploading without a lock, and enabling Visio and Project documents.
 */
package com.normevio.lockpoint.settings;

/**
 * The Boolean setters accept null, which the implementation stores as false.
 */
public interface LockpointGlobalSettingsManager {
    boolean getShowAttachmentOwners();
    void setShowAttachmentOwners(Boolean showAttachmentOwners);

    boolean getPermitUploadWithoutLock();
    void setPermitUploadWithoutLock(Boolean value);

    boolean getEnableVisioDocuments();

    void setEnableVisioDocuments(Boolean enableVisioDocuments);

    boolean getEnableProjectDocuments();

    void setEnableProjectDocuments(Boolean enableProjectDocuments);

    /**
     * Read-only here, since the interface declares no matching setter.
     */
    boolean getSupportsVisioProject();
}
