/*
 * Applies per-action changes to Struts package configurations and records enough state to undo
 * them. Each change reads a package from the shared Configuration and snapshots it in
 * packageStates the first time that package is touched. The change is then built as a new
 * immutable PackageConfig and swapped in with a remove-then-add. restoreOriginalConfig replays the
 * snapshots for the recorded actions and interceptor stacks and then forgets them, so it must run
 * after the overrides it is meant to undo. replaceParents rebuilds a package without recording any
 * state, so restore does not revert it.
 */
package com.normevio.lockpoint.struts;

import com.atlassian.confluence.plugin.struts.PluginAwareActionConfig;
import com.atlassian.plugin.Plugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;

import org.apache.struts2.ObjectFactory;
import org.apache.struts2.config.Configuration;
import org.apache.struts2.config.entities.ActionConfig;
import org.apache.struts2.config.entities.InterceptorConfig;
import org.apache.struts2.config.entities.InterceptorMapping;
import org.apache.struts2.config.entities.InterceptorStackConfig;
import org.apache.struts2.config.entities.PackageConfig;
import org.apache.struts2.config.entities.ResultTypeConfig;
import org.apache.struts2.config.providers.InterceptorBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encapsulates package manipulation in the context (or isolation) of a single action.  We allow state to be tracked
 * around each change in the package so that it can be reverted later.
 */
public class StrutsPackageManager
{
    private static final Logger logger = LoggerFactory.getLogger(StrutsPackageManager.class);
    private final Plugin plugin;
    /**
     * Keyed by package name. The value keeps the package config as it was before the first change,
     * so later changes do not move the restore point.
     */
    private final Map<String, PackageState> packageStates;
    /**
     * Every read and every replacement of a package goes through this configuration.
     */
    private Configuration configuration;

    /**
     * Holds the {@link PackageConfig} before changes were applied to actions in the package, the set of actions that
     * were changed and lists any structural changes that were made to the package.
     */
    static final class PackageState
    {
        private final PackageConfig config;
        /**
         * Names of actions whose configs were replaced. Because this is a set, overriding one
         * action twice restores it only once.
         */
        private final Set<String> actionNames;
        /**
         * Stacks that insertGlobalInterceptor extended. Restore takes their earlier contents from
         * the snapshot config.
         */
        private final Set<String> interceptorStackNames;

        public PackageState(PackageConfig config)
        {
            this.config = config;
            this.actionNames = new HashSet<>();
            this.interceptorStackNames = new HashSet<>();
        }

        public final PackageConfig getPackageConfig()
        {
            return this.config;
        }

        /**
         * Returns the live set, which restoreOriginalConfig iterates directly.
         */
        public final Set<String> getActionNames()
        {
            return this.actionNames;
        }

        public final Set<String> getInterceptorStackNames()
        {
            return this.interceptorStackNames;
        }

        public final void addActionName(String actionName)
        {
            this.actionNames.add(actionName);
        }

        public final void addInterceptorStackName(String interceptorStackName)
        {
            this.interceptorStackNames.add(interceptorStackName);
        }
    }


    /**
     * The state map starts empty, so nothing can be restored until a change has been made.
     */
    public StrutsPackageManager(Plugin plugin,
                                Configuration configuration)
    {
        this.plugin = plugin;
        this.configuration = configuration;
        this.packageStates = new HashMap<>();
    }

    /**
     * An action missing from the package yields null, which overrideActionClass turns into an
     * IllegalArgumentException.
     */
    public ActionConfig getActionConfig(String packageName,
                                        String actionName)
    {
        return getPackageConfig(packageName).getActionConfigs().get(actionName);
    }

    public void overrideActionClass(String packageName,
                                    String actionName,
                                    String newClassName,
                                    InterceptorMapping interceptorMapping)
    {
        ActionConfig actionConfig = getActionConfig(packageName, actionName);
        if (actionConfig == null) {
            throw new IllegalArgumentException("Could not find existing action " + actionName +
                                               " in namespace " + packageName);
        }
        else {
            ActionConfig.Builder builder = new ActionConfig.Builder(actionConfig);
            // The mapping is added only when the action already lists its own interceptors. An
            // action with an empty list stays empty, and a null mapping is ignored. For example,
            // [a, b] becomes [a, b, mapping].
            List<InterceptorMapping> existing = actionConfig.getInterceptors();
            if (interceptorMapping != null && !existing.isEmpty()) {
                // Append the given interceptor mapping only if no Lockpoint velocity interceptor is already defined
                final int size = existing.size();
                final boolean notFound = IntStream.range(0, size).noneMatch(
                        i -> existing.get(i).getName().equals("lockpointVelocityInterceptor"));
                if (notFound) {
                    builder.addInterceptor(interceptorMapping);
                }
            }
            builder.className(newClassName);
            ActionConfig newConfig = builder.build();
            // A failure here is logged and not rethrown. If it happens after the action name is
            // recorded, a later restore still writes the original action back.
            try {
                registerActionOverride(packageName, actionName, new PluginAwareActionConfig(newConfig, this.plugin));
            }
            catch (Throwable t) {
                logger.error("Could not override " + newConfig.getPackageName() + "/" + newConfig.getName() + ":", t);
            }
        }
    }

    /**
     * The package state must be fetched before the replacement. Otherwise a first-time snapshot
     * would capture the overridden action instead of the original.
     */
    private void registerActionOverride(String packageName,
                                        String actionName,
                                        ActionConfig newConfig)
    {
        PackageConfig packageConfig = getPackageConfig(packageName);
        PackageState state = getPackageState(packageName, packageConfig);
        state.addActionName(actionName);
        putActionConfig(packageName, actionName, packageConfig, newConfig);
    }

    /**
     * Rebuilds the package with this action's entry set to newConfig and swaps it in.
     * restoreOriginalConfig reuses this with the snapshot's action.
     */
    private void putActionConfig(String packageName, String actionName, PackageConfig packageConfig,
                                 ActionConfig newConfig)
    {
        packageConfig = new PackageConfig.Builder(packageConfig).addActionConfig(actionName, newConfig).build();
        replacePackageConfig(packageName, packageConfig);
    }

    /**
     * Only the first call for a package stores packageConfig; later calls ignore the argument. For
     * example, after overriding X and then Y in package p, the snapshot is p as it was before X.
     */
    private PackageState getPackageState(String packageName, PackageConfig packageConfig)
    {
        PackageState state = this.packageStates.get(packageName);
        if (state == null) {
            state = new PackageState(packageConfig);
            this.packageStates.put(packageName, state);
        }
        return state;
    }

    /**
     * Records the action before changing it, like registerActionOverride. Any failure from the
     * append propagates to the caller.
     */
    public void overrideActionInterceptor(String packageName,
                                          String actionName,
                                          InterceptorMapping interceptorMapping)
    {
        PackageConfig packageConfig = getPackageConfig(packageName);
        PackageState state = getPackageState(packageName, packageConfig);
        state.addActionName(actionName);
        appendActionInterceptor(packageName, actionName, packageConfig, interceptorMapping);
    }

    public void insertGlobalInterceptor(String packageName,
                                        String stackRef,
                                        InterceptorMapping interceptorMapping)
    {
        PackageConfig packageConfig = getPackageConfig(packageName);
        PackageState state = getPackageState(packageName, packageConfig);
        // The package's interceptor map holds both single interceptors and stacks. Anything other
        // than a stack is logged and leaves the package unchanged, though a state entry with no
        // names may already have been created above.
        Object instest = packageConfig.getInterceptorConfigs().get(stackRef);
        if (!(instest instanceof InterceptorStackConfig)) {
            logger.error("Interceptor ref {} for namespace {} should have been an InterceptorStackConfig: {}",
                         stackRef, packageName, instest);
            return;
        }
        InterceptorStackConfig interceptor = (InterceptorStackConfig) instest;
        Collection<InterceptorMapping> cfgints = interceptor.getInterceptors();
        List<InterceptorMapping> interceptors = null;
        // A list is used directly; any other collection is first copied into an ArrayList so that
        // it can be passed to addInterceptors.
        if (cfgints instanceof List) {
            interceptors = (List<InterceptorMapping>) cfgints;
        }
        else {
            interceptors = new ArrayList<>(cfgints);
        }
        // The stack is rebuilt under the same name with the old mappings followed by the new one,
        // so [a, b] becomes [a, b, mapping].
        interceptor =  new InterceptorStackConfig.Builder(stackRef).addInterceptors(interceptors).addInterceptor(
                interceptorMapping).build();
        // Recorded so that restore puts back the snapshot's version of this stack.
        state.addInterceptorStackName(stackRef);
        packageConfig = new PackageConfig.Builder(packageConfig).addInterceptorStackConfig(interceptor).build();
        replacePackageConfig(packageName, packageConfig);
    }

    private void appendActionInterceptor(String packageName,
                                         String actionName,
                                         PackageConfig packageConfig,
                                         InterceptorMapping interceptorMapping)
    {
        ActionConfig actionConfig = packageConfig.getActionConfigs().get(actionName);
        List<InterceptorMapping> interceptors = actionConfig.getInterceptors();
        List<InterceptorMapping> newInterceptors = new ArrayList<>(interceptors);
        if (newInterceptors.isEmpty() && packageConfig.getFullDefaultInterceptorRef() != null) {
            // if there were no local interceptors defined for the action, but there is a default set in the package
            // then we need to include the default, plus the mapping for our interceptor
            ObjectFactory of = getConfiguration().getContainer().getInstance(ObjectFactory.class);
            // The full default reference is resolved, against a builder copy of the package and
            // with an empty parameter map, into its list of mappings. For example, an action with
            // no interceptors and a default stack of [a, b] ends up with [a, b, mapping].
            newInterceptors.addAll(
                    InterceptorBuilder.constructInterceptorReference(new PackageConfig.Builder(packageConfig),
                                                                     packageConfig.getFullDefaultInterceptorRef(),
                                                                     new LinkedHashMap<>(),
                                                                     packageConfig.getLocation(),
                                                                     of));
        }
        // The new mapping always goes last. An action with [x] gets [x, mapping], and an action
        // with no interceptors and no package default gets just [mapping].
        newInterceptors.add(interceptorMapping);
        actionConfig = new ActionConfig.Builder(actionConfig).interceptors(newInterceptors).build();
        packageConfig = new PackageConfig.Builder(packageConfig).addActionConfig(actionName, actionConfig).build();
        replacePackageConfig(packageName, packageConfig);
    }

    /**
     * Every change and every restore funnels through here. The rebuilt config takes the place of
     * the old one under the same package name.
     */
    private void replacePackageConfig(String packageName,
                                      PackageConfig packageConfig)
    {
        Configuration configuration = getConfiguration();
        configuration.removePackageConfig(packageName);
        configuration.addPackageConfig(packageName, packageConfig);
    }

    private Configuration getConfiguration()
    {
        return this.configuration;
    }

    private PackageConfig getPackageConfig(String name)
    {
        return getConfiguration().getPackageConfig(name);
    }

    /**
     * For each tracked package, puts back the recorded actions first, then the recorded
     * interceptor stacks from the same snapshot.
     */
    public void restoreOriginalConfig()
    {
        for (Map.Entry<String, PackageState> e : this.packageStates.entrySet()) {
            String packageName = e.getKey();
            PackageState state = e.getValue();

            PackageConfig packageConfig;
            for (String actionName : state.getActionNames()) {
                // rolls back the actions, but not the package
                ActionConfig originalActionConfig = state.getPackageConfig().getActionConfigs().get(actionName);
                putActionConfig(packageName, actionName, getPackageConfig(packageName), originalActionConfig);
            }

            packageConfig = getPackageConfig(packageName);              // refresh after the changes to actions
            Collection<String> names = state.getInterceptorStackNames();
            // The package is rebuilt a second time only when a stack was touched. Packages that
            // only had action overrides are already restored at this point.
            if (names.size() != 0) {
                Map<String, ?> originalInterceptorConfigs = state.getPackageConfig().getInterceptorConfigs();
                PackageConfig.Builder builder = new PackageConfig.Builder(packageConfig);
                for (String isName : names) {
                    Object o = originalInterceptorConfigs.get(isName);
                    // An original entry that is not a stack stops the restore with an
                    // IllegalStateException before the state is cleared.
                    if (!(o instanceof InterceptorStackConfig)) {
                        throw new IllegalStateException("Original stack for " + isName + " was not required type: " +
                                                        o.getClass());
                    }
                    // should replace the current stack
                    InterceptorStackConfig ostack = (InterceptorStackConfig) o;
                    builder.addInterceptorStackConfig(ostack);
                }
                packageConfig = builder.build();
                replacePackageConfig(packageName, packageConfig);
            }
        }
        // Clearing means a second call does nothing, and the next change takes a fresh snapshot
        // from the configuration as it is then.
        this.packageStates.clear();
    }

    /**
     * Rebuilds the parents of a package, in-situ.
     */
    public void replaceParents(String packageName,
                               PackageConfig parent)
    {
        PackageConfig cfgin = getPackageConfig(packageName);
        // The package is started from its name alone, not copied from cfgin. As a result, its old
        // parents are dropped and only the given parent is added below.
        PackageConfig.Builder builder = new PackageConfig.Builder(cfgin.getName());
        builder = builder.defaultInterceptorRef(cfgin.getDefaultInterceptorRef())
                         .defaultActionRef(cfgin.getDefaultActionRef())
                         .defaultResultType(cfgin.getDefaultResultType())
                         .defaultClassRef(cfgin.getDefaultClassRef())
                         .namespace(cfgin.getNamespace())
                         .isAbstract(cfgin.isAbstract())
                         .addGlobalResultConfigs(cfgin.getGlobalResultConfigs())
                         .addGlobalAllowedMethods(cfgin.getGlobalAllowedMethods())
                         .addGlobalExceptionMappingConfigs(cfgin.getGlobalExceptionMappingConfigs())
                         .location(cfgin.getLocation())
                         .strictMethodInvocation(cfgin.isStrictMethodInvocation())
                         .needsRefresh(cfgin.isNeedsRefresh());

        for (Map.Entry<String, ResultTypeConfig> e : cfgin.getResultTypeConfigs().entrySet()) {
            builder = builder.addResultTypeConfig(e.getValue());
        }

        // Both single interceptors and stacks are carried over. Any other value aborts before the
        // replacement, so the package stays as it was.
        for (Map.Entry<String, ? extends Object> e : cfgin.getInterceptorConfigs().entrySet()) {
            Object value = e.getValue();
            if (value instanceof InterceptorConfig) {
                builder = builder.addInterceptorConfig((InterceptorConfig) value);
            }
            else if (value instanceof InterceptorStackConfig) {
                builder = builder.addInterceptorStackConfig((InterceptorStackConfig) value);
            }
            else {
                throw new IllegalStateException("Unexpected interceptor type: " + value);
            }
        }

        // This becomes the rebuilt package's only parent.
        builder = builder.addParent(parent);

        // Actions are copied unchanged, so overrides already applied to this package survive the
        // rebuild.
        for (Map.Entry<String, ?> e : cfgin.getActionConfigs().entrySet()) {
            builder.addActionConfig(e.getKey(), (ActionConfig) e.getValue());
        }
        // This replacement is not recorded in packageStates, so restoreOriginalConfig leaves the
        // new parent in place.
        replacePackageConfig(packageName, builder.build());
    }
}
