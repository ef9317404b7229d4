/*
 * Display condition that decides whether the legacy edit-in-Office link is offered. init works out
 * two facts once: whether the installed Office Connector is older than cutoffVersion, and whether
 * Confluence is a 7.0.x release. shouldDisplay combines those cached facts with a dark feature
 * that it looks up on every call.
 */
package com.normevio.lockpoint.modules.conditions;

import com.atlassian.confluence.setup.settings.DarkFeaturesManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.web.Condition;
import com.normevio.lockpoint.Versions;
import com.normevio.lockpoint.util.ConfluenceVersionTester;
import com.normevio.lockpoint.util.version.PluginVersionService;

import java.util.Map;

import javax.inject.Inject;

public class ConditionEditInOfficeSupported implements Condition {
    /**
     * Office Connector versions before this one always get the link, whatever the dark feature and
     * Confluence version are.
     */
    private static final Versions.Version cutoffVersion = Versions.parse("7.0");

    private static String getOfficeConnectorPluginKey() {
        return "com.atlassian.confluence.extra.officeconnector";
    }

    private PluginVersionService pluginVersionService;
    private ConfluenceVersionTester confluenceVersionTester;
    private DarkFeaturesManager darkFeaturesManager;
    /**
     * Both flags stay false until init sets them.
     */
    private boolean officeConnectorPriorToVersion;
    private boolean isConfluence70Only;

    @Inject
    public ConditionEditInOfficeSupported(final PluginVersionService pluginVersionService,
                                                     final ConfluenceVersionTester confluenceVersionTester,
                                                     final @ComponentImport DarkFeaturesManager darkFeaturesManager) {
        this.pluginVersionService = pluginVersionService;
        this.confluenceVersionTester = confluenceVersionTester;
        this.darkFeaturesManager = darkFeaturesManager;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    public void init(final Map<String, String> params) {
        // The version lookup runs only here, so an Office Connector upgraded afterwards is not
        // seen until the condition is initialised again.
        officeConnectorPriorToVersion = pluginVersionService.isPriorToVersion(getOfficeConnectorPluginKey(), cutoffVersion);
        // True only from 7.0 up to, but not including, 7.1. For example, 7.0.5 gives true, while
        // 7.1 and 6.15 give false.
        isConfluence70Only = confluenceVersionTester.isGreaterOrEqualTo("7.0") && !confluenceVersionTester.isGreaterOrEqualTo("7.1");
    }

    @Override
    public boolean shouldDisplay(final Map<String, Object> context) {
        // The dark feature is read on every call, so turning it on or off takes effect
        // immediately. In the return below, && binds before ||.
        boolean darkFeatureEnabled = darkFeaturesManager.getDarkFeatures().isFeatureEnabled("enable.legacy.edit.in.office");

        // Shown for an Office Connector older than cutoffVersion, or when the legacy edit-in-office
        // dark feature is enabled on any Confluence other than 7.0.x.
        return (officeConnectorPriorToVersion || darkFeatureEnabled && !isConfluence70Only);
    }
}
