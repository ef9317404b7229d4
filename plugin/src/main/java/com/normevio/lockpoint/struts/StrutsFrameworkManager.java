/*
 * Registers this plugin's Struts configuration provider with the host's Struts configuration
 * manager on startup and takes it out again on shutdown. The constructor looks the manager up by
 * bean name in the host container and builds the provider through the Spring bean factory, so the
 * provider's own dependencies are injected. startup first drops any provider of the same class
 * already in the list, then adds the new one and rebuilds the runtime configuration. shutdown
 * removes that same instance and reloads. Both end by publishing an XWorkStateChangeEvent so
 * listeners learn the action configuration has changed.
 */
package com.normevio.lockpoint.struts;

import com.atlassian.confluence.event.events.plugin.XWorkStateChangeEvent;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.spring.container.ContainerManager;
import com.normevio.lockpoint.framework.FrameworkManager;
import com.opensymphony.xwork2.config.ConfigurationManager;
import com.opensymphony.xwork2.config.ContainerProvider;

import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;

public class StrutsFrameworkManager implements FrameworkManager
{
    private static final Logger logger = LoggerFactory.getLogger(StrutsFrameworkManager.class);

    private final ConfigurationManager configurationManager;


    private final StrutsLockpointConfigurationProvider lockpointConfigurationProvider;

    private final EventPublisher eventPublisher;


    @Inject
    public StrutsFrameworkManager(@ComponentImport final EventPublisher eventPublisher, final AutowireCapableBeanFactory beanFactory)
    {
        this.configurationManager = ContainerManager.getComponent("strutsConfigurationManager", ConfigurationManager.class);

        this.eventPublisher = eventPublisher;
        // createBean autowires the provider's constructor, supplying the bean factory and plugin
        // accessor it needs; this instance is the one later added and removed.
        this.lockpointConfigurationProvider = beanFactory.createBean(StrutsLockpointConfigurationProvider.class);
    }


    @Override
    public void startup()
    {
        // Remove any previous instances
        removeDuplicateProviders();

        // Now add our provider
        configurationManager.addContainerProvider(lockpointConfigurationProvider);

        // Make Struts reconfigure itself
        logger.debug("Rebuilding runtime configuration after startup");
        configurationManager.getConfiguration().rebuildRuntimeConfiguration();

        // Announce the changed XWork configuration
        eventPublisher.publish(new XWorkStateChangeEvent(this));
    }

    @Override
    public void shutdown()
    {
        configurationManager.removeContainerProvider(lockpointConfigurationProvider);

        // Make Struts reconfigure itself
        logger.debug("Rebuilding runtime configuration after shutdown");
        // reload rebuilds the container from the providers still registered, so the configuration
        // is assembled again without the provider just removed.
        configurationManager.reload();

        // Announce the changed XWork configuration
        eventPublisher.publish(new XWorkStateChangeEvent(this));
    }


    private void removeDuplicateProviders()
    {
        final List<ContainerProvider> providers = configurationManager.getContainerProviders();
        // Comparing class names rather than Class objects also matches instances whose class came
        // from a different class loader.
        final String className = lockpointConfigurationProvider.getClass().getName();

        providers.stream()
                .filter((prov) -> prov.getClass().getName().equals(className))
                .forEach((prov) -> {
                    logger.error("Removing duplicate, previously-installed provider " + prov);
                    configurationManager.removeContainerProvider(prov);
                });
    }
}
