/*
 * Hooks the plugin's Struts configuration provider into Confluence's Struts configuration manager
 * and announces each change. The constructor takes the configuration manager from the static
 * container and builds the provider through the Spring bean factory. afterPropertiesSet first
 * removes any provider of the same class that is still registered, then adds the new one and
 * publishes an XWorkStateChangeEvent. destroy reverses this: it removes the provider, publishes
 * the event again, and removes the thread-local velocity resource loader. startup and shutdown do
 * nothing, and the injected logging listener is accepted but never stored.
 */
package com.normevio.lockpoint.struts;

import com.atlassian.confluence.event.events.plugin.XWorkStateChangeEvent;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.spring.container.ContainerManager;
import com.normevio.confluencedelegator.api.StringResourceLoaderInstaller;
import com.normevio.lockpoint.events.XworkLoggingEventListener;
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

    private final StrutsLockpointConfigurationProvider providerConfig;

    private final StringResourceLoaderInstaller resourceLoaderInstaller;

    private final EventPublisher eventPublisher;

    @Inject
    public StrutsFrameworkManager(@ComponentImport final EventPublisher eventPublisher, final AutowireCapableBeanFactory beanFactory, final StringResourceLoaderInstaller resourceLoaderInstaller, final @SuppressWarnings("unused") XworkLoggingEventListener xworkLoggingEventListener)
    {
        // The configuration manager is fetched by name from the static container rather than
        // injected. It must therefore already be registered there when this constructor runs.
        this.configurationManager = (ConfigurationManager) ContainerManager.getComponent("strutsConfigurationManager", ConfigurationManager.class);
        this.eventPublisher = eventPublisher;
        this.resourceLoaderInstaller = resourceLoaderInstaller;
        // createBean autowires the provider's constructor arguments (bean factory, plugin accessor
        // and version tester), so the provider is not a shared Spring singleton but an instance
        // owned by this manager.
        this.providerConfig = (StrutsLockpointConfigurationProvider) beanFactory.createBean(StrutsLockpointConfigurationProvider.class);
    }

    @Override
    public void startup()
    {
    }

    @Override
    public void shutdown()
    {
    }

    public void afterPropertiesSet()
    {
        logger.debug("Adding LCP to containerprovider, LCP={}", providerConfig);
        // Duplicates must be removed before the add. The check compares class names, so running it
        // afterwards would also remove the provider just added.
        removeDuplicateProviders();
        configurationManager.addContainerProvider(providerConfig);
        logger.debug("Begin sending XWorkStateChangeEvent");
        // The event is published only after the provider list has changed, so its listeners see
        // the new provider in place.
        eventPublisher.publish(new XWorkStateChangeEvent(this));
        logger.debug("End sending XWorkStateChangeEvent");
    }

    @Override
    public void destroy()
    {
        logger.debug("Removing LCP from containerprovider; LCP={}", providerConfig);
        configurationManager.removeContainerProvider(providerConfig);
        logger.debug("Sending XWorkStateChangeEvent");
        eventPublisher.publish(new XWorkStateChangeEvent(this));
        // The resource loader is removed last, after the provider is gone and listeners have been
        // told.
        resourceLoaderInstaller.removeVelocityResourceLoaderUsingThreadLocal();
    }

    private void removeDuplicateProviders()
    {
        @SuppressWarnings("rawtypes")
        final List containerProviders = configurationManager.getContainerProviders();
        final String lcpClassName = providerConfig.getClass().getName();
        // Comparing class names rather than Class objects also matches an instance whose class
        // came from a different class loader. Each match is logged at error level and removed from
        // the manager.
        containerProviders.stream().filter(provider -> {
            return provider.getClass().getName().equals(lcpClassName);
        }).forEach(provider -> {
            logger.error(new StringBuilder("Removing duplicate, previously-installed provider ").append(provider).toString());
            configurationManager.removeContainerProvider((ContainerProvider) provider);
        });
    }
}
