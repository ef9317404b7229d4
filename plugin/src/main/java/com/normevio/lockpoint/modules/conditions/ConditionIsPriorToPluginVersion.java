package com.normevio.lockpoint.modules.conditions;

import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;
import com.normevio.lockpoint.Versions;
import com.normevio.lockpoint.util.version.PluginVersionService;

import java.util.Map;

import javax.inject.Inject;

/**
 * This condition returns true if plugin is prior to the version specified via the param "version"
 * Or if "invert" is set to "true" if the same version or greater
 *
 * It can be used to switch on versions to provide different UI, for example
 */
public abstract class ConditionIsPriorToPluginVersion implements Condition {
    private PluginVersionService pluginVersionService;
    private Versions.Version version;
    private boolean invert;

    @Inject
    public ConditionIsPriorToPluginVersion(final PluginVersionService pluginVersionService)
    {
        this.pluginVersionService = pluginVersionService;
    }

    /**
     * Key of the plugin whose installed version is compared with the "version" param.
     */
    protected abstract String getPluginKey();

    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    public void init(final Map<String, String> params) {
        try
        {
            this.version = Versions.parse(params.get("version"));
            // Reset on every init(), so re-initialising without "invert" does not keep an earlier
            // true.
            this.invert = false;

            String invertParam = params.get("invert");
            // Only the exact string "true" inverts the result. "TRUE", any other value, or a
            // missing param leaves it uninverted.
            if ("true".equals(invertParam))
            {
                this.invert = true;
            }
        } catch (IllegalArgumentException e){
            // A version that cannot be parsed becomes a PluginParseException, so the module fails
            // at load time rather than on display.
            throw new PluginParseException(e.toString());
        }
    }

    @Override
    public boolean shouldDisplay(final Map<String, Object> context) {
        // Checked on every call against the currently installed plugin version.
        boolean isPriorToThisVersion = pluginVersionService.isPriorToVersion(getPluginKey(), this.version);

        if (invert)
        {
            isPriorToThisVersion = !isPriorToThisVersion;
        }

        return isPriorToThisVersion;
    }
}
