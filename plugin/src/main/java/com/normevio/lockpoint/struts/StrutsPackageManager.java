/*
 * Changes a Struts Configuration by building modified copies of package, action and stack configs
 * with their Builders and swapping each copy in under the same package name. Every public
 * operation first re-reads the current package from the Configuration, so successive edits build
 * on each other. overrideActionClass, overrideActionInterceptor and insertGlobalInterceptor also
 * record a PackageState for the package they touch before storing any change. Each state holds the
 * package config as first seen, plus the names of the actions and stacks altered.
 * restoreOriginalConfig uses those snapshots to put the recorded entries back and then forgets all
 * states. replaceParents records no state, so restoreOriginalConfig does not undo it.
 */
package com.normevio.lockpoint.struts;

import com.atlassian.confluence.plugin.struts.PluginAwareActionConfig;
import com.atlassian.plugin.Plugin;
import com.opensymphony.xwork2.ObjectFactory;
import com.opensymphony.xwork2.config.Configuration;
import com.opensymphony.xwork2.config.entities.ActionConfig;
import com.opensymphony.xwork2.config.entities.InterceptorConfig;
import com.opensymphony.xwork2.config.entities.InterceptorMapping;
import com.opensymphony.xwork2.config.entities.InterceptorStackConfig;
import com.opensymphony.xwork2.config.entities.PackageConfig;
import com.opensymphony.xwork2.config.entities.ResultTypeConfig;
import com.opensymphony.xwork2.config.providers.InterceptorBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles overriding struts package and action definitions.
 */
public class StrutsPackageManager
{
    /**
     * Per-package undo record. The config passed in is kept as the original, so it must be
     * captured before the package is first modified; the sets name what to restore from it.
     */
    static final class PackageState
    {
        private final PackageConfig config;
        /**
         * Hash sets collapse repeated overrides of one action or stack into a single restore.
         */
        private final Set<String> actionNames;
        private final Set<String> stackNames;

        public PackageState(final PackageConfig config)
        {
            this.config = config;
            actionNames = new HashSet<>();
            stackNames = new HashSet<>();
        }

        public final PackageConfig getOriginalConfig()
        {
            return config;
        }

        public final Set<String> getActionNames()
        {
            return actionNames;
        }

        public final Set<String> getStackNames()
        {
            return stackNames;
        }

        public final void addActionName(final String name)
        {
            actionNames.add(name);
        }

        public final void addStackName(final String name)
        {
            stackNames.add(name);
        }
    }

    private static final Logger                             logger = LoggerFactory.getLogger(StrutsPackageManager.class);
    private              Configuration                      configuration;
    private final        Plugin                             plugin;
    /**
     * Keyed by package name. An entry is created on first touch through getOrCreatePackageState
     * and never replaced until restoreOriginalConfig clears the map.
     */
    private final        Map<String, StrutsPackageManager.PackageState> packageStates;

    @SuppressWarnings("rawtypes")
    public StrutsPackageManager(final Plugin plugin, final Configuration config)
    {
        this.plugin = plugin;
        this.configuration = config;
        this.packageStates = new HashMap<>();
    }

    /**
     * Reads the action from the package currently in the Configuration, so it reflects earlier
     * overrides. It returns null when the package has no action of that name.
     */
    public ActionConfig getActionConfig(final String namespace, final String name)
    {
        final PackageConfig packageConfig = getPackageConfig(namespace);
        return packageConfig.getActionConfigs().get(name);
    }

    /**
     * @param packageName Name of the package holding the action
     * @param actionName  Name the action is registered under
     * @param className   Class name to set
     * @param interceptor This interceptor (if supplied) is appended to the action's interceptors, provided the action
     *                    already has interceptors and none of them is the Lockpoint velocity interceptor
     * @throws IllegalArgumentException if the action does not exist
     */
    @SuppressWarnings("unchecked")
    public void overrideActionClass(final String packageName, final String actionName, final String className, final InterceptorMapping interceptor)
    {
        ActionConfig existingActionConfig = getActionConfig(packageName, actionName);
        if (existingActionConfig == null)
        {
            throw new IllegalArgumentException("Could not find existing action " + actionName + " in namespace " + packageName);
        }

        // The copying builder keeps every setting of the existing action; only the class name, and
        // possibly one interceptor, change below.
        final ActionConfig.Builder actionConfigBuilder = new ActionConfig.Builder(existingActionConfig);
        @SuppressWarnings("rawtypes")
        final List interceptors = existingActionConfig.getInterceptors();
        // The interceptor is appended only when the action already lists interceptors. An action
        // with an empty list is left without it.
        if (interceptor != null && interceptors.size() > 0)
        {
            boolean found = false;
            // The scan stops at the first mapping named lockpointVelocityInterceptor, so repeated
            // loads do not append it again. For example, an action listing [params,
            // lockpointVelocityInterceptor] is left unchanged.
            for (Iterator it = interceptors.iterator(); !found && it.hasNext(); )
            {
                InterceptorMapping mapping = (InterceptorMapping) it.next();
                found = mapping.getName().equals("lockpointVelocityInterceptor");
            }

            if (!found)
            {
                actionConfigBuilder.addInterceptor(interceptor);
            }
        }

        actionConfigBuilder.className(className);
        final ActionConfig newActionConfig = actionConfigBuilder.build();
        try
        {
            // A missing action throws earlier, but a failure while registering the built override
            // is only logged. In that case the package keeps its previous action.
            registerActionOverride(packageName, actionName, new PluginAwareActionConfig(newActionConfig, plugin));
        }
        catch (final Throwable t)
        {
            logger.error("Could not override " + newActionConfig.getPackageName() + "/" + newActionConfig.getName() + ":", t);
        }
    }

    /**
     * The package state is created from the config read here, before storeActionConfig swaps it
     * out. This keeps the snapshot free of this override.
     */
    private void registerActionOverride(final String packageName, final String actionName, final ActionConfig actionConfig)
    {
        final PackageConfig packageConfig = getPackageConfig(packageName);
        final StrutsPackageManager.PackageState packageState = getOrCreatePackageState(packageName, packageConfig);
        packageState.addActionName(actionName);
        storeActionConfig(packageName, actionName, packageConfig, actionConfig);
    }

    private void storeActionConfig(final String packageName, final String actionName, final PackageConfig packageConfig, final ActionConfig actionConfig)
    {
        // Adding under an existing action name replaces that entry in the copied package. The
        // whole package is then swapped into the Configuration.
        replacePackageConfig(packageName, new PackageConfig.Builder(packageConfig).addActionConfig(actionName, actionConfig).build());
    }

    /**
     * Returns the first state recorded for the package. A later call passes a newer config, but it
     * is ignored, so the original snapshot survives later edits.
     */
    private StrutsPackageManager.PackageState getOrCreatePackageState(final String packageName, final PackageConfig packageConfig)
    {
        StrutsPackageManager.PackageState packageState = packageStates.get(packageName);
        if (packageState == null)
        {
            packageState = new StrutsPackageManager.PackageState(packageConfig);
            packageStates.put(packageName, packageState);
        }
        return packageState;
    }

    public void overrideActionInterceptor(final String packageName, final String actionName, final InterceptorMapping interceptorMapping)
    {
        final PackageConfig config = getPackageConfig(packageName);
        // The state is obtained before addInterceptorToAction replaces the package, so the
        // snapshot still holds the action's original interceptors.
        final StrutsPackageManager.PackageState packageState = getOrCreatePackageState(packageName, config);
        packageState.addActionName(actionName);
        addInterceptorToAction(packageName, actionName, config, interceptorMapping);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void insertGlobalInterceptor(final String packageName, final String interceptorRef, final InterceptorMapping interceptor)
    {
        final PackageConfig config = getPackageConfig(packageName);
        // The state is created before the stack is checked. So even when the method returns early,
        // the package has a snapshot, although no stack name is recorded.
        final StrutsPackageManager.PackageState packageState = getOrCreatePackageState(packageName, config);

        // This map holds both single interceptors and stacks under their names. Only a stack can
        // be extended here.
        final Map interceptorConfigs = config.getInterceptorConfigs();
        final Object stackEntry = interceptorConfigs.get(interceptorRef);
        // An absent name gives null, which also fails this check. The error is then logged and the
        // package is left unchanged.
        if (!(stackEntry instanceof InterceptorStackConfig))
        {
            logger.error("Interceptor ref {} for namespace {} should have been an InterceptorStackConfig: {}",
                    new Object[]{interceptorRef, packageName, stackEntry});
            return;
        }

        final InterceptorStackConfig interceptorStackConfig = (InterceptorStackConfig) stackEntry;
        final Collection existing = interceptorStackConfig.getInterceptors();
        // The builder's addInterceptors call needs a List, so another collection type is copied
        // into one first.
        final List interceptors = existing instanceof List ? (List) existing : new ArrayList<>(existing);

        // The rebuilt stack keeps the existing interceptors in order and adds the new one last.
        // Because it keeps the same name, it replaces the old stack in the copied package.
        final InterceptorStackConfig newConfig = new InterceptorStackConfig.Builder(interceptorRef).addInterceptors(interceptors).addInterceptor(interceptor)
                .build();

        packageState.addStackName(interceptorRef);
        replacePackageConfig(packageName, new PackageConfig.Builder(config).addInterceptorStackConfig(newConfig).build());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void addInterceptorToAction(final String packageName, final String actionName, final PackageConfig packageConfig, final InterceptorMapping interceptorMapping)
    {
        ActionConfig actionConfig = packageConfig.getActionConfigs().get(actionName);
        List interceptors = actionConfig.getInterceptors();
        // The interceptors are copied into a new list, so the action config kept in the package
        // snapshot is not modified.
        ArrayList newInterceptorList = new ArrayList(interceptors);
        String defaultInterceptorRef;
        // An action without its own interceptors uses the package default stack, so expand it before appending
        if (newInterceptorList.size() == 0 && (defaultInterceptorRef = packageConfig.getFullDefaultInterceptorRef()) != null)
        {
            // InterceptorBuilder needs the ObjectFactory from the Configuration's container to
            // resolve the default reference into interceptor mappings.
            final ObjectFactory objectFactory = this.getConfiguration().getContainer().getInstance(ObjectFactory.class);
            // The reference is resolved against a builder copy of the package, so names defined in
            // it or its parents can be expanded; no extra parameters are passed. For example, an
            // empty action in a package with default ref defaultStack ends up with every mapping
            // of defaultStack, followed by the new one.
            final List defaultInterceptors = InterceptorBuilder.constructInterceptorReference(new PackageConfig.Builder(packageConfig),
                    defaultInterceptorRef, new LinkedHashMap<>(),
                    packageConfig.getLocation(), objectFactory);
            newInterceptorList.addAll(defaultInterceptors);
        }

        // When the action has no interceptors and the package has no default reference, the new
        // mapping becomes the action's only interceptor.
        newInterceptorList.add(interceptorMapping);
        ActionConfig newActionConfig = (new ActionConfig.Builder(actionConfig)).interceptors(newInterceptorList).build();
        replacePackageConfig(packageName, new PackageConfig.Builder(packageConfig).addActionConfig(actionName, newActionConfig).build());
    }

    private void replacePackageConfig(final String name, final PackageConfig newPackageConfig)
    {
        final Configuration config = getConfiguration();
        // Removing before adding swaps the package under the same name. Every change in this class
        // goes through this step.
        config.removePackageConfig(name);
        config.addPackageConfig(name, newPackageConfig);
    }

    private Configuration getConfiguration() { return configuration; }

    private PackageConfig getPackageConfig(final String namespace)
    {
        return getConfiguration().getPackageConfig(namespace);
    }

    /**
     * The Iterator and Entry types here are raw, so the key and value come from unchecked casts.
     */
    public void restoreOriginalConfig()
    {
        Entry<String, StrutsPackageManager.PackageState> entry;
        for (final Iterator i = packageStates.entrySet().iterator(); i.hasNext(); )
        {
            entry = (Entry) i.next();
            final String packageName = entry.getKey();
            final StrutsPackageManager.PackageState packageState = entry.getValue();
            for (final Iterator j = packageState.getActionNames().iterator(); j.hasNext(); )
            {
                final String actionName = (String) j.next();
                // The action is taken from the snapshot captured at first touch. It is written
                // into the package as it is now, so other changes stay until the stack step below.
                final ActionConfig actionConfig = packageState.getOriginalConfig().getActionConfigs().get(actionName);
                PackageConfig newPackageConfig = getPackageConfig(packageName);
                storeActionConfig(packageName, actionName, newPackageConfig, actionConfig);
            }

            // The builder starts from the package after the action restores above, so those
            // restores are kept when the stacks are put back.
            final PackageConfig.Builder configBuilder = new PackageConfig.Builder(getPackageConfig(packageName));
            Collection stacksToReplace;
            // The package is replaced a second time only when at least one stack was changed.
            if ((stacksToReplace = packageState.getStackNames()).size() != 0)
            {
                Object originalStack;
                final Map newStackConfigs = packageState.getOriginalConfig().getInterceptorConfigs();
                for (final Iterator j = stacksToReplace.iterator(); j.hasNext(); )
                {
                    final String interceptorRef = (String) j.next();
                    // A recorded stack was found as a stack when it was extended. If the snapshot
                    // holds something else under that name, an IllegalStateException is thrown,
                    // and packages not yet processed are left as they are.
                    if (!((originalStack = newStackConfigs.get(interceptorRef)) instanceof InterceptorStackConfig))
                    {
                        throw new IllegalStateException("Original stack for " + interceptorRef + " was not required type: " + originalStack.getClass());
                    }

                    configBuilder.addInterceptorStackConfig((InterceptorStackConfig) originalStack);
                }

                replacePackageConfig(packageName, configBuilder.build());
            }
        }

        // Clearing the states lets the next edit take a fresh snapshot of each package.
        packageStates.clear();
    }

    public void replaceParents(final String namespace, final PackageConfig newParent)
    {
        PackageConfig packageConfig = getPackageConfig(namespace);
        // Starts a new builder from the name only and copies the package settings across one by
        // one. Existing parents are never added, so after the rebuild newParent is the package's
        // only parent.
        PackageConfig.Builder packageConfigBuilder = new PackageConfig.Builder(packageConfig.getName())
                .defaultInterceptorRef(packageConfig.getDefaultInterceptorRef())
                .defaultActionRef(packageConfig.getDefaultActionRef())
                .defaultResultType(packageConfig.getDefaultResultType())
                .defaultClassRef(packageConfig.getDefaultClassRef())
                .namespace(packageConfig.getNamespace())
                .isAbstract(packageConfig.isAbstract())
                .addGlobalResultConfigs(packageConfig.getGlobalResultConfigs())
                .addGlobalAllowedMethods(packageConfig.getGlobalAllowedMethods())
                .addGlobalExceptionMappingConfigs(packageConfig.getGlobalExceptionMappingConfigs())
                .location(packageConfig.getLocation())
                .strictMethodInvocation(packageConfig.isStrictMethodInvocation())
                .needsRefresh(packageConfig.isNeedsRefresh());

        Iterator i;
        Entry<String, ResultTypeConfig> entry;
        // addResultTypeConfig sits in the loop's update clause. It runs after each entry is read,
        // so every result type is added exactly once.
        for(i = packageConfig.getResultTypeConfigs().entrySet().iterator(); i.hasNext(); packageConfigBuilder = packageConfigBuilder.addResultTypeConfig(entry.getValue()))
        {
            entry = (Entry) i.next();
        }

        // Single interceptors and stacks share one map and need different builder calls. Any other
        // value type throws IllegalStateException before the package is replaced, so the
        // Configuration stays unchanged.
        for(i = packageConfig.getInterceptorConfigs().entrySet().iterator(); i.hasNext(); ) {
            Entry<String, Object> interceptorEntry = (Entry) i.next();
            final Object interceptor = interceptorEntry.getValue();
            if (interceptor instanceof InterceptorConfig) {
                packageConfigBuilder = packageConfigBuilder.addInterceptorConfig((InterceptorConfig) interceptor);
            } else {
                if (!(interceptor instanceof InterceptorStackConfig)) {
                    throw new IllegalStateException("Unexpected interceptor type: " + interceptor);
                }

                packageConfigBuilder = packageConfigBuilder.addInterceptorStackConfig((InterceptorStackConfig) interceptor);
            }
        }

        // Actions are copied under their existing map keys, so names overridden earlier stay in
        // place.
        for (final Iterator j = packageConfig.getActionConfigs().entrySet().iterator(); j.hasNext(); )
        {
            final Entry<String, ActionConfig> actionEntry = (Entry<String, ActionConfig>) j.next();
            packageConfigBuilder.addActionConfig(actionEntry.getKey(), actionEntry.getValue());
        }

        packageConfigBuilder.addParent(newParent);

        PackageConfig replacement = packageConfigBuilder.build();
        // The rebuilt package is swapped in without recording any package state.
        replacePackageConfig(namespace, replacement);
    }
}
