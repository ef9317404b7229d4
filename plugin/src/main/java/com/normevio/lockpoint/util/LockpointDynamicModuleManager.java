/*
 * Registers extra plugin modules at startup from an auxiliary descriptor and removes them at
 * shutdown. Spring calls afterPropertiesSet once construction is done. That method looks up the
 * plugin by key, points a LoaderConfiguration at /dynamic-modules/xwork.xml and stores the handle
 * returned by the dynamic module factory. destroy later unregisters through that handle, so it
 * depends on afterPropertiesSet having run and succeeded.
 */
package com.normevio.lockpoint.util;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.pocketknife.api.lifecycle.modules.DynamicModuleDescriptorFactory;
import com.atlassian.pocketknife.api.lifecycle.modules.LoaderConfiguration;
import com.atlassian.pocketknife.api.lifecycle.modules.ModuleRegistrationHandle;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

@Component
public class LockpointDynamicModuleManager implements DisposableBean, InitializingBean {

    private static final Logger logger = LoggerFactory.getLogger(LockpointDynamicModuleManager.class);
    private PluginAccessor pluginAccessor;
    private DynamicModuleDescriptorFactory moduleDescriptorFactory;
    /**
     * Set only in afterPropertiesSet and null before then; destroy dereferences it without a
     * check.
     */
    private ModuleRegistrationHandle registrationHandle;

    @Inject
    public LockpointDynamicModuleManager(@ComponentImport PluginAccessor pluginAccessor,
                                         DynamicModuleDescriptorFactory moduleDescriptorFactory) {
        this.pluginAccessor = pluginAccessor;
        this.moduleDescriptorFactory = moduleDescriptorFactory;
    }

    @Override
    public void afterPropertiesSet() {
        // Load the dynamic xml module descriptors
        Plugin plugin = pluginAccessor.getPlugin("com.obrono.plugins.lockpoint");

        LoaderConfiguration configuration = new LoaderConfiguration(plugin);
        configuration.addPathsToAuxAtlassianPluginXMLs("/dynamic-modules/xwork.xml");

        registrationHandle = moduleDescriptorFactory.loadModules(configuration);
        logger.debug("Loaded modules with handle {}", registrationHandle);
    }

    @Override
    public void destroy() {
        // Unregistering through the stored handle removes the modules that were loaded at startup.
        registrationHandle.unregister();
    }

}
