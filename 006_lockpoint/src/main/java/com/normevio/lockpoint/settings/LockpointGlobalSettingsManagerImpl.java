package com.normevio.lockpoint.settings;

import com.normevio.lockpoint.activeobjects.services.ConfigService;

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
        // Null is stored as false, so the boolean getter always has a definite value.
        configService.setShowAttachmentOwners(value != null ? value : false);
    }

    @Override
    public boolean getPermitUploadWithoutLock(){
        // Permitting upload without a lock is persisted as ConfigService's smart locking setting.
        return configService.getSmartLocking();
    }

    @Override
    public void setPermitUploadWithoutLock(Boolean value){
        configService.setSmartLocking(value != null ? value : false);
    }
}
