package com.normevio.lockpoint.settings;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.normevio.lockpoint.activeobjects.services.ConfigService;
import com.normevio.lockpoint.settings.LockpointGlobalSettingsManager;
import com.normevio.lockpoint.lifecycle.StartupAndShutdown;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * Exported under the LockpointGlobalSettingsManager interface, so consumers look it up by that
 * interface and not by this class.
 */
@ExportAsService(LockpointGlobalSettingsManager.class)
@Named("lockpointGlobalSettingsManager")
public class LockpointGlobalSettingsManagerImpl implements
    LockpointGlobalSettingsManager {

    private final ConfigService configService;

    @Inject
    public LockpointGlobalSettingsManagerImpl(ConfigService configService) {
        this.configService = configService;
    }

    /**
     * Returns whether attachment owners are shown.
     *
     * @return true if attachment owners are shown
     */
    @Override
    public boolean getShowAttachmentOwners() {
        return configService.getShowAttachmentOwners();
    }

    /**
     * Sets whether attachment owners are shown.
     *
     * @param showAttachmentOwners true to show attachment owners; null is treated
     *                             as false
     */
    @Override
    public void setShowAttachmentOwners(final Boolean showAttachmentOwners) {
        // A null argument is stored as false, so the stored setting is always a definite true or
        // false.
        configService.setShowAttachmentOwners(showAttachmentOwners != null ? showAttachmentOwners : false);
    }


    /**
     * Returns whether Visio documents are enabled.
     *
     * @return true if Visio documents are enabled
     */
    @Override
    public boolean getEnableVisioDocuments() {
        return configService.getEnableVisio();
    }

    /**
     * Sets whether Visio documents are enabled.
     *
     * @param enableVisioDocuments true to enable Visio documents; null is treated
     *                             as false
     */
    @Override
    public void setEnableVisioDocuments(final Boolean enableVisioDocuments) {
        // A null argument is stored as false, the same as for the other flags.
        configService.setEnableVisio(enableVisioDocuments != null ? enableVisioDocuments : false);
    }


    /**
     * Returns whether Project documents are enabled.
     *
     * @return true if Project documents are enabled
     */
    @Override
    public boolean getEnableProjectDocuments() {
        return configService.getEnableProject();
    }

    /**
     * Sets whether Project documents are enabled.
     *
     * @param enableProjectDocuments true to enable Project documents; null is
     *                               treated as false
     */
    @Override
    public void setEnableProjectDocuments(final Boolean enableProjectDocuments) {
        // A null argument is stored as false, the same as for the other flags.
        configService.setEnableProject(enableProjectDocuments != null ? enableProjectDocuments : false);
    }


    /**
     * Checks whether the Visio and Project settings are supported.
     *
     * @return true if the build number reported by {@link StartupAndShutdown}
     *         is below 9462, otherwise false
     */
    @Override
    public boolean getSupportsVisioProject() {
        // Support depends only on the build number: builds below 9462 get true, and 9462 or higher
        // get false. The stored Visio and Project flags are not consulted here.
        if (StartupAndShutdown.getBuildNumber() < 9462) {
            return true;
        } else {
            return false;
        }
    }


    /**
     *    Flag to let an attachment list upload when it is not locked.
     */
    @Override
    public boolean getPermitUploadWithoutLock() {
        // This flag is read from and written to the smart locking setting in ConfigService. There
        // is no separate upload-without-lock value.
        return configService.getSmartLocking();
    }

    @Override
    public void setPermitUploadWithoutLock(Boolean useSmartLocking) {
        // A null argument is stored as false, the same as for the other setters.
        configService.setSmartLocking(useSmartLocking != null ? useSmartLocking : false);
    }
}
