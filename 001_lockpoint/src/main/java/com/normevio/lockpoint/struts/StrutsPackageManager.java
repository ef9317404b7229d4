/*
 * Changes XWork package configurations by building a modified copy of a package and swapping it
 * into the Configuration under the same name. The first time a namespace is touched, the package
 * as it was is stored in a PackageState, together with the names of the actions and stacks changed
 * later. restoreOriginalConfig uses that record to write those entries back. The supported changes
 * are replacing an action's class, appending an interceptor to an action, appending an interceptor
 * to a named stack, and rebuilding a package with a single parent. Every write goes through
 * savePackageConfig.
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StrutsPackageManager {

    private static final Logger logger = LoggerFactory.getLogger(StrutsPackageManager.class);

    /**
     * Keyed by namespace. An entry is created on the first change to that namespace and all
     * entries are cleared by restoreOriginalConfig.
     */
    private final Map<String, StrutsPackageManager.PackageState> packageStates;
    private Configuration configuration;
    private final Plugin plugin;

    /**
     * Keeps the package config from the first change and never updates it, so later changes cannot
     * overwrite the baseline used for restoring.
     */
    static final class PackageState {
        private final PackageConfig packageConfig;
        /**
         * A set, so an action changed several times is recorded, and restored, only once.
         */
        private final Set<String> overriddenActions;
        private final Set<String> addedStacks;

        public PackageState(PackageConfig packageConfig) {
            this.packageConfig = packageConfig;
            overriddenActions = new HashSet<String>();
            addedStacks = new HashSet<String>();
        }

        public final PackageConfig getOriginalPackageConfig() {
            return packageConfig;
        }

        public final Set<String> getOverriddenActions() {
            return overriddenActions;
        }

        public final Set<String> getAddedStacks() {
            return addedStacks;
        }

        public final void markActionOverridden(String actionName) {
            overriddenActions.add(actionName);
        }

        public final void markStackAdded(String stackName) {
            addedStacks.add(stackName);
        }
    }

    public StrutsPackageManager(Plugin plugin,
                                Configuration configuration) {
        this.plugin = plugin;
        this.configuration = configuration;
        packageStates = new HashMap<String, PackageState>();
    }

    /**
     * Retrieves the action configuration for the named action. This will always be an attribute
     * of a single action at the exact location, so no walking up parent packages will be required
     *
     * @param namespace  the namespace (i.e. Struts package) to search in
     * @param actionName the name of the action for which to search
     * @return null if not found in that namespace, or the appropriate ActionConfig instance
     */
    public ActionConfig getActionConfig(String namespace, String actionName) {
        final PackageConfig pkg = getPackageConfig(namespace);
        // Reads only the named package's own action map; an action inherited from a parent package
        // yields null here.
        return (ActionConfig) pkg.getActionConfigs().get(actionName);
    }

    /**
     * Overrides the action class of an existing action, thus allowing the class
     * to intercept the execution. This will create an PluginAwareActionConfig instance, which will allow the
     * plugin classloader to load the class resource.
     * <p>The original package configuration is kept in the package state the first time
     * the package is changed, see {@link #getPackageState(String, PackageConfig)}.
     *
     * @param namespace  the Struts namespace (package)
     * @param actionName the name of the existing action to override
     * @param actionClassName the class name of the action
     * @param myInterceptor interceptor added when the action has interceptors but not the velocity interceptor
     */
    public void overrideActionClass(String namespace, String actionName, String actionClassName, InterceptorMapping myInterceptor) {

        // A null result means the action is not in this package, and the exception is thrown
        // before anything is changed.
        final ActionConfig existingActionConfig = getActionConfig(namespace, actionName);
        if (existingActionConfig == null) {
            throw new IllegalArgumentException(
                    "Could not find existing action " + actionName
                            + " in namespace " + namespace);
        }

        // The builder copies the existing action, so results, params and everything else except
        // the class name and the possibly added interceptor carry over.
        final ActionConfig.Builder builder = new ActionConfig.Builder(existingActionConfig);

        final List<InterceptorMapping> list = existingActionConfig.getInterceptors();
        // Only an action with its own interceptors gets the mapping, and only if no interceptor
        // named "lockpointVelocityInterceptor" is already present. For example, [a, b] becomes [a,
        // b, myInterceptor]. An empty list stays empty, so the action still falls back to the
        // package's default interceptors.
        if(list.size() > 0){
            boolean vi = list.stream().anyMatch(i -> i.getName().equals("lockpointVelocityInterceptor"));
            if (vi == false) builder.addInterceptor(myInterceptor);
        }

        builder.className(actionClassName);


        final ActionConfig actionConfig = builder.build();
        try {
            // If wrapping or saving fails, the error is logged and the previous action config
            // stays in the package.
            final PluginAwareActionConfig pluginAwareActionConfig = new PluginAwareActionConfig(actionConfig, plugin);
            putActionConfig(namespace, actionName, pluginAwareActionConfig);
        } catch (Throwable e) {
            logger.error("Could not override " + actionConfig.getPackageName() + "/" + actionConfig.getName() + ":", e);
        }
    }

    private void putActionConfig(String namespace, String actionName, ActionConfig actionConfig) {
        final PackageConfig packageConfig = getPackageConfig(namespace);
        // The state is fetched before saving, so on first use it records the package without this
        // change.
        final PackageState state = getPackageState(namespace, packageConfig);
        state.markActionOverridden(actionName);
        saveActionConfig(namespace, actionName, packageConfig, actionConfig);
    }

    private void saveActionConfig(String namespace, String actionName, PackageConfig packageConfig, ActionConfig actionConfig) {
        // The builder copies the whole package; addActionConfig replaces the entry stored under
        // actionName.
        final PackageConfig newPackageConfig = new PackageConfig.Builder(packageConfig)
                .addActionConfig(actionName, actionConfig)
                .build();

        savePackageConfig(namespace, newPackageConfig);
    }

    private PackageState getPackageState(String namespace, PackageConfig packageConfig) {
        // Only the first call per namespace stores its packageConfig; the argument is ignored on
        // every later call.
        PackageState packageState = packageStates.get(namespace);
        if (packageState == null) {
            packageState = new PackageState(packageConfig);
            packageStates.put(namespace, packageState);
        }
        return packageState;
    }


    /**
     * Utility method to add an interceptor to an existing action
     * @param namespace The namespace of the action
     * @param actionName The name of the action
     * @param interceptor The interceptor to append to the action configuration
     */
    public void overrideActionInterceptor(String namespace, String actionName, InterceptorMapping interceptor){
        final PackageConfig packageConfig = getPackageConfig(namespace);
        final PackageState state = getPackageState(namespace, packageConfig);
        // The action is marked before the change, so the baseline is recorded from the unchanged
        // package.
        state.markActionOverridden(actionName);

        addInterceptorToAction(namespace, actionName, packageConfig, interceptor);
    }

    /**
     * Appends mapping to the end of the named stack in the package, keeping the stack's name. If
     * the entry is missing or is not a stack, the method logs an error and returns without
     * changing anything. A PackageState is still recorded for the namespace in that case.
     */
    public void insertGlobalInterceptor(String namespace, String referenceName, InterceptorMapping mapping) {
        final PackageConfig packageConfig = getPackageConfig(namespace);
        final StrutsPackageManager.PackageState state = getPackageState(namespace, packageConfig);

        final Map<String, Object> interceptorConfigs = packageConfig.getInterceptorConfigs();
        final Object rawReference = interceptorConfigs.get(referenceName);
        if (!(rawReference instanceof InterceptorStackConfig)) {
            logger.error("Interceptor ref {} for namespace {} should have been an InterceptorStackConfig: {}", referenceName, namespace, rawReference);
            return;
        }

        final InterceptorStackConfig reference = (InterceptorStackConfig) rawReference;

        final Collection<InterceptorMapping> interceptorConfig = reference.getInterceptors();

        final List<InterceptorMapping> newConfigs;
        // A List is used as it is, and any other collection is copied into an ArrayList, keeping
        // the existing interceptor order.
        if (interceptorConfig instanceof List) {
            newConfigs = (List<InterceptorMapping>) interceptorConfig;
        } else {
            newConfigs = new ArrayList<InterceptorMapping>(interceptorConfig);
        }

        // Example: a defaultStack of [x, y] becomes [x, y, mapping]. Each call appends the mapping
        // once more, whether or not it is already in the stack.
        final InterceptorStackConfig newConfig = new InterceptorStackConfig.Builder(referenceName)
                .addInterceptors(newConfigs)
                .addInterceptor(mapping)
                .build();
        // Recording the stack name lets restoreOriginalConfig put the stack from the baseline
        // back.
        state.markStackAdded(referenceName);

        // Adding a stack under an existing name replaces the old stack in the new package.
        final PackageConfig newPackageConfig2 = new PackageConfig.Builder(packageConfig)
                .addInterceptorStackConfig(newConfig)
                .build();

        savePackageConfig(namespace, newPackageConfig2);
    }

    private void addInterceptorToAction(
            String namespace,
            String actionName,
            PackageConfig packageConfig,
            InterceptorMapping interceptor) {

        // The action is read from this package's own map, so it must be declared in the package
        // itself.
        final ActionConfig actionConfig = (ActionConfig) packageConfig.getActionConfigs().get(actionName);

        final List<InterceptorMapping> list = actionConfig.getInterceptors();

        // Copies the list so the interceptor list of the existing action is left untouched.
        final List<InterceptorMapping> newList = new ArrayList<InterceptorMapping>(list);

        // If the package has no default interceptor ref, nothing is expanded and the new list
        // holds only the given interceptor.
        if (newList.size() == 0) {
            final String defaultInterceptorRef = packageConfig.getFullDefaultInterceptorRef();
            if (defaultInterceptorRef != null) {
                // InterceptorBuilder needs the container's ObjectFactory to resolve the reference
                // into concrete interceptor mappings.
                final ObjectFactory objectFactory = getConfiguration().getContainer().getInstance(ObjectFactory.class);
                // This builder only serves as the lookup source for resolving the reference; it is
                // never built or saved.
                final PackageConfig.Builder builder = new PackageConfig.Builder(packageConfig);

                // Without own interceptors the action uses the package's default stack, so start from that
                final List<InterceptorMapping> mappings = InterceptorBuilder.constructInterceptorReference(
                        builder,
                        defaultInterceptorRef,
                        new LinkedHashMap<String, String>(),
                        packageConfig.getLocation(),
                        objectFactory);

                newList.addAll(mappings);
            }
        }

        // Always appended last, after the action's own interceptors or the expanded default stack.
        newList.add(interceptor);


        final ActionConfig newActionConfig = new ActionConfig.Builder(actionConfig)
                .interceptors(newList)
                .build();

        // The package change is written directly here, so the action marked in
        // overrideActionInterceptor is restored from the baseline later.
        final PackageConfig newPackageConfig = new PackageConfig.Builder(packageConfig)
                .addActionConfig(actionName, newActionConfig)
                .build();

        savePackageConfig(namespace, newPackageConfig);
    }

    private void savePackageConfig(String namespace, PackageConfig packageConfig) {
        final Configuration configuration = getConfiguration();
        // Removing first turns the add into a replacement of the package stored under the same
        // name.
        configuration.removePackageConfig(namespace);
        configuration.addPackageConfig(namespace, packageConfig);
    }

    private Configuration getConfiguration() {
        return this.configuration;
    }

    private PackageConfig getPackageConfig(String namespace) {
        return getConfiguration().getPackageConfig(namespace);
    }

    /**
     * Restores the original action configurations and interceptor stacks of every
     * package changed by this manager, then clears the recorded package states.
     */
    public void restoreOriginalConfig() {

        // Restores each namespace in two passes: the overridden actions first, then the added
        // stacks.
        for (final Map.Entry<String, StrutsPackageManager.PackageState> entry : packageStates.entrySet()) {
            final String namespace = (String) entry.getKey();
            final StrutsPackageManager.PackageState state = entry.getValue();

            for (final String actionName : state.getOverriddenActions()) {
                // The current package is read again on each pass, because every saveActionConfig
                // swaps in a new object; an older copy would lose the previous restore.
                final PackageConfig newPackageConfig = getPackageConfig(namespace);
                // Takes the action as it was in the baseline and writes it over the current one.
                final ActionConfig actionConfig = state.getOriginalPackageConfig().getActionConfigs().get(actionName);
                saveActionConfig(namespace, actionName, newPackageConfig, actionConfig);
            }

            // Read after all action restores, so the stack restore builds on those changes.
            final PackageConfig newPackageConfig2 = getPackageConfig(namespace);

            final Collection<String> addedStacks = state.getAddedStacks();
            if (addedStacks.size() != 0) {
                Map<String, Object> interceptorConfigs = state.getOriginalPackageConfig().getInterceptorConfigs();
                PackageConfig.Builder builder = new PackageConfig.Builder(newPackageConfig2);

                // Example: if defaultStack was extended, the original defaultStack object from the
                // baseline replaces the extended one under the same name.
                for (final String stackName : addedStacks) {
                    final Object obj = interceptorConfigs.get(stackName);
                    if (!(obj instanceof InterceptorStackConfig)) {
                        throw new IllegalStateException("Original stack for " + stackName + " was not required type: " + obj.getClass());
                    }

                    builder = builder.addInterceptorStackConfig((InterceptorStackConfig) obj);
                }

                savePackageConfig(namespace, builder.build());
            }
        }

        // Clearing means a second call does nothing, and the next change records a new baseline.
        packageStates.clear();
    }

    /**
     * Rebuilds the package with all of its settings, results, interceptors and actions,
     * but with the specified package as its only parent.
     *
     * @param namespace the Struts package
     * @param parent    the new parent package
     */
    public void replaceParents(String namespace, PackageConfig parent) {

        // Starts from the package name alone, so the old parents are left out; every other setting
        // is copied explicitly below.
        final PackageConfig oldPackageConfig = getPackageConfig(namespace);

        final PackageConfig.Builder newStrutsPackageConfig = new PackageConfig.Builder(oldPackageConfig.getName())
                .defaultInterceptorRef(oldPackageConfig.getDefaultInterceptorRef())
                .defaultActionRef(oldPackageConfig.getDefaultActionRef())
                .defaultResultType(oldPackageConfig.getDefaultResultType())
                .defaultClassRef(oldPackageConfig.getDefaultClassRef())
                .namespace(oldPackageConfig.getNamespace())
                .isAbstract(oldPackageConfig.isAbstract())
                .addGlobalResultConfigs(oldPackageConfig.getGlobalResultConfigs())
                .addGlobalAllowedMethods(oldPackageConfig.getGlobalAllowedMethods())
                .addGlobalExceptionMappingConfigs(oldPackageConfig.getGlobalExceptionMappingConfigs())
                .location(oldPackageConfig.getLocation())
                .strictMethodInvocation(oldPackageConfig.isStrictMethodInvocation())
                .needsRefresh(oldPackageConfig.isNeedsRefresh());

        for (final Map.Entry<String, ResultTypeConfig> entry : oldPackageConfig.getResultTypeConfigs().entrySet()) {
            newStrutsPackageConfig.addResultTypeConfig(entry.getValue());
        }

        // Plain interceptors and stacks share this map and are copied as whichever type they are.
        for (final Map.Entry<String, Object> entry : oldPackageConfig.getInterceptorConfigs().entrySet()) {
            final Object obj = entry.getValue();
            if (obj instanceof InterceptorConfig) {
                newStrutsPackageConfig.addInterceptorConfig((InterceptorConfig) obj);
            } else if (obj instanceof InterceptorStackConfig) {
                newStrutsPackageConfig.addInterceptorStackConfig((InterceptorStackConfig) obj);
            } else {
                // Any other entry type stops the rebuild with an exception before anything is
                // saved, leaving the old package in place.
                throw new IllegalStateException("Unexpected interceptor type: " + obj);
            }
        }
        for (final Map.Entry<String, ActionConfig> entry : oldPackageConfig.getActionConfigs().entrySet()) {
            newStrutsPackageConfig.addActionConfig(entry.getKey(), entry.getValue());
        }


        // The new package ends up with exactly this one parent.
        newStrutsPackageConfig.addParent(parent);
        // This change is not recorded in packageStates, so restoreOriginalConfig does not restore
        // the old parents.
        savePackageConfig(namespace, newStrutsPackageConfig.build());
    }
}
