/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.renderer.radeox.macros;

import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.spring.container.ContainerManager;
import java.util.HashMap;
import java.util.Map;

/** Helpers for rendering macros and templates. */
public final class MacroUtils {
    private MacroUtils() {
    }

    /**
     * A new, changeable context with the host's defaults: "baseUrl" from the "settingsManager" component's
     * global settings and "contextPath" from the "bootstrapManager" component, each when that component is
     * registered.
     */
    public static Map<String, Object> defaultVelocityContext() {
        Map<String, Object> context = new HashMap<>();
        SettingsManager settingsManager = ContainerManager.getComponent("settingsManager", SettingsManager.class);
        if (settingsManager != null) {
            context.put("baseUrl", settingsManager.getGlobalSettings().getBaseUrl());
        }
        BootstrapManager bootstrapManager = ContainerManager.getComponent("bootstrapManager", BootstrapManager.class);
        if (bootstrapManager != null) {
            context.put("contextPath", bootstrapManager.getWebAppContextPath());
        }
        return context;
    }
}
