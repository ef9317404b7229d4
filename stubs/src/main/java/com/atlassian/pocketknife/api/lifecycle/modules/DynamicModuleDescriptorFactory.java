/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.pocketknife.api.lifecycle.modules;

/** Loads modules of a plug-in from extra module XML files while the plug-in runs. */
public interface DynamicModuleDescriptorFactory {
    ModuleRegistrationHandle loadModules(LoaderConfiguration configuration);
}
