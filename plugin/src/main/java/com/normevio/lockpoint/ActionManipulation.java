/*
 * Base for reversible edits to a single XWork action, identified by package and action name. apply
 * and revert are one-shot toggles guarded by the applied flag, and they delegate to the subclass's
 * doApply and doRevert. Each call to getActionConfig looks the action up again in the
 * configuration held by ConfigurationManager.
 */
package com.normevio.lockpoint;

import com.opensymphony.xwork.config.Configuration;
import com.opensymphony.xwork.config.ConfigurationManager;
import com.opensymphony.xwork.config.entities.ActionConfig;
import com.opensymphony.xwork.config.entities.PackageConfig;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ActionManipulation
{
    private static final Logger log = LoggerFactory.getLogger(ActionManipulation.class);

    private String packageName;
    private String actionName;
    private boolean applied = false;

    public ActionManipulation(String packageName, String actionName)
    {
        this.packageName = packageName;
        this.actionName = actionName;
    }

    /**
     * Returns null when the package has no action of that name; both subclasses check for this
     * before editing.
     */
    protected final ActionConfig getActionConfig()
    {
        return getActionConfigs().get(this.actionName);
    }

    private Map<String, ActionConfig> getActionConfigs()
    {
        Configuration configuration = getConfiguration();
        PackageConfig packageConfig = configuration.getPackageConfig(this.packageName);
        return packageConfig.getAllActionConfigs();
    }

    protected static Configuration getConfiguration()
    {
        return ConfigurationManager.getConfiguration();
    }

    /**
     * Rebuilds XWork's runtime configuration from the current package configs, which are where the
     * edits made by apply or revert live.
     */
    public static void rebuildConfiguration()
    {
        getConfiguration().rebuildRuntimeConfiguration();
    }

    public final void apply()
    {
        log.debug("Beginning manipulation for {}/{} with class {}", new Object[] { packageName, actionName, getClass().getName() });
        if (applied)
        {
            log.warn("Skipping - manipulation already performed for {}/{}", packageName, actionName);
            return;
        }
        else
        {
            // The flag is set before doApply runs, so a failure inside doApply still counts as
            // applied, and a later revert will call doRevert.
            applied = true;
            doApply();
            return;
        }
    }

    public final void revert()
    {
        log.debug("Undoing manipulation for {}/{}", packageName, actionName);
        if (!applied)
        {
            log.warn("Skipping - no manipulation currently in effect for {}/{}", packageName, actionName);
            return;
        }
        else
        {
            applied = false;
            doRevert();
            return;
        }
    }

    abstract protected void doApply();

    abstract protected void doRevert();

    public final String getPackageName()
    {
        return this.packageName;
    }

    public final String getActionName()
    {
        return this.actionName;
    }
}
