/*
 * Exposes global plugin switches as booleans backed by the config service, and each setter turns a
 * null argument into false so a stored value is never null. Attachment-owner display, upload
 * without a lock, and Visio and Project document support are all read and written this way, while
 * the Visio and Project support check is computed from the build number on each call rather than
 * stored.
 */
package com.normevio.lockpoint.settings;

import com.normevio.lockpoint.activeobjects.services.ConfigService;
import com.normevio.lockpoint.lifecycle.StartupAndShutdown;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component
public class LockpointGlobalSettingsManagerImpl implements LockpointGlobalSettingsManager {
    private final ConfigService configService;

    @Inject
    public LockpointGlobalSettingsManagerImpl(final ConfigService configService){
        this.configService = configService;
    }

    @Override
    public boolean getShowAttachmentOwners() {
        return configService.getShowAttachmentOwners();
    }

    @Override
    public void setShowAttachmentOwners(Boolean value) {
        configService.setShowAttachmentOwners(value != null ? value : false);
    }

    @Override
    public boolean getPermitUploadWithoutLock(){
        // The permit-upload setting is persisted as the smart-locking config value, so both names
        // refer to one flag.
        return configService.getSmartLocking();
    }

    @Override
    public void setPermitUploadWithoutLock(Boolean value){
        configService.setSmartLocking(value != null ? value : false);
    }

    @Override
    public boolean getEnableVisioDocuments() {
        return configService.getEnableVisio();
    }

    @Override
    public void setEnableVisioDocuments(Boolean value) {
        configService.setEnableVisio(value != null ? value : false);
    }

    @Override
    public boolean getEnableProjectDocuments() {
        return configService.getEnableProject();
    }

    @Override
    public void setEnableProjectDocuments(Boolean value) {
        configService.setEnableProject(value != null ? value : false);
    }

    @Override
    public boolean getSupportsVisioProject() {
        // Only builds below 9462 support the Visio and Project settings.
        return StartupAndShutdown.getBuildNumber() < 9462;
    }
}
