/*
 * Adds one interceptor to a single XWork action's interceptor list and takes it out again on
 * revert. doApply records whether the action's list was empty and had to be seeded from the
 * package default. doRevert uses that record to choose between clearing the whole list and
 * removing just the injected interceptor. Interceptors are matched by class, so any instance of
 * the same class counts as the injected one.
 */
package com.normevio.lockpoint;

import com.opensymphony.xwork.config.entities.ActionConfig;
import com.opensymphony.xwork.config.entities.PackageConfig;
import com.opensymphony.xwork.config.providers.InterceptorBuilder;
import com.opensymphony.xwork.interceptor.Interceptor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InterceptorInjection extends ActionManipulation
{
    private static final Logger log = LoggerFactory.getLogger(InterceptorInjection.class);

    private Interceptor interceptor;
    /**
     * True when apply found the action with no interceptors of its own and filled the list from
     * the package default.
     */
    private boolean defaultInterceptorAdded;

    public InterceptorInjection(Interceptor interceptor, String packageName, String actionName)
    {
        super(packageName, actionName);
        this.interceptor = interceptor;
        defaultInterceptorAdded = false;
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
            defaultInterceptorAdded = addInterceptor(actionConfig);
        }
    }

    private boolean addInterceptor(ActionConfig actionConfig)
    {
        boolean forcedToAddInterceptors = false;
        log.debug("Previous size of interceptor list for action {}/{} is {}", new Object[] {
                getPackageName(), getActionName(), actionConfig.getInterceptors().size()
        });
        // An empty list means the action has no interceptors of its own, so the package's default
        // reference is expanded into it first; the action then ends up with those interceptors
        // plus the injected one. The flag is set even when the package has no default reference.
        if (actionConfig.getInterceptors().size() == 0)
        {
            PackageConfig packageConfig = getConfiguration().getPackageConfig(getPackageName());
            String defaultInterceptorRef = packageConfig.getFullDefaultInterceptorRef();
            if (defaultInterceptorRef != null)
            {
                actionConfig.addInterceptors(InterceptorBuilder.constructInterceptorReference(packageConfig, defaultInterceptorRef, new HashMap()));
            }
            log.debug("!! Forced to add interceptors - new previous size of interceptor list for action {}/{} is {}", new Object[] {
                    getPackageName(), getActionName(), actionConfig.getInterceptors().size()
            });
            forcedToAddInterceptors = true;
        }
        // The comparison uses the class's string form, so a different instance of the same class
        // already in the list stops the add.
        String interceptorClass = interceptor.getClass().toString();
        for (Iterator iter = actionConfig.getInterceptors().iterator(); iter.hasNext();)
        {
            Interceptor existingInterceptor = (Interceptor)iter.next();
            if (existingInterceptor.getClass().toString().equals(interceptorClass))
            {
                log.debug("Interceptor was already in stack - not adding");
                return forcedToAddInterceptors;
            }
        }
        actionConfig.addInterceptor(interceptor);
        return forcedToAddInterceptors;
    }

    @Override
    final protected void doRevert()
    {
        ActionConfig actionConfig = getActionConfig();
        if (actionConfig != null)
        {
            // If the list was seeded on apply, clearing it returns the action to having no
            // interceptors of its own.
            if (defaultInterceptorAdded)
            {
                clearInterceptors(actionConfig);
            }
            else
            {
                removeInterceptor(actionConfig);
            }
            log.debug("After removal, size of interceptor list for action {}/{} is {}", new Object[] {
                    getPackageName(), getActionName(), actionConfig.getInterceptors().size()
            });
        }
    }

    private static void clearInterceptors(ActionConfig actionConfig)
    {
        actionConfig.getInterceptors().clear();
    }

    private void removeInterceptor(ActionConfig actionConfig)
    {
        List interceptorList = actionConfig.getInterceptors();
        String interceptorClass = interceptor.getClass().toString();
        for (int index = 0; index < interceptorList.size(); index++)
        {
            Interceptor existingInterceptor = (Interceptor)interceptorList.get(index);
            if (existingInterceptor.getClass().toString().equals(interceptorClass))
            {
                // Decrementing the index re-examines the slot that the removal shifted into: in
                // [A, B, B], removing B at index 1 moves the second B into index 1, which is
                // checked next.
                interceptorList.remove(index--);
            }
        }
    }
}
