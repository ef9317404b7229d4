/*
 * Replaces the action class XWork uses for one package/action pair and restores it on revert.
 * doApply remembers the configured class name before overwriting it, and doRevert writes that name
 * back only if one was remembered.
 */
package com.normevio.lockpoint;

import com.opensymphony.xwork.config.entities.ActionConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mechanism to override the class used to process a request for a given action path.
 */
public class ActionClassOverride extends ActionManipulation
{
    private static final Logger log = LoggerFactory.getLogger(ActionClassOverride.class);

    private String originalClassName;
    private String replacementClassName;

    public ActionClassOverride(String className, String packageName, String actionName)
    {
        super(packageName, actionName);
        this.replacementClassName = className;
    }

    @Override
    final protected void doApply()
    {
        ActionConfig actionConfig = getActionConfig();
        if (actionConfig == null)
        {
            log.warn("Could not find base XWork ActionConfig for " + getPackageName() + "/" + getActionName());
        }
        else
        {
            this.originalClassName = actionConfig.getClassName();
            actionConfig.setClassName(replacementClassName);
            log.debug("  Original class name for {}/{} was {}", new Object[] { getPackageName(), getActionName(), originalClassName });
            // If the prior class already carries the Lockpoint package prefix, the name is logged
            // and discarded, so revert leaves the replacement class in place instead of restoring
            // it.
            if (originalClassName != null && originalClassName.startsWith("com.obrono.plugins.lockpoint"))
            {
                log.error("Base XWork class name of {} should not already be a Lockpoint class!", originalClassName);
                originalClassName = null;
            }
        }
    }

    @Override
    final protected void doRevert()
    {
        ActionConfig actionConfig = getActionConfig();
        // Nothing is restored when the action config can no longer be found or no original name
        // was kept.
        if (actionConfig != null && originalClassName != null)
        {
            log.debug("  Reverting class for {}/{} to {}", new Object[] { getPackageName(), getActionName(), originalClassName });
            actionConfig.setClassName(originalClassName);
        }
    }
}
