/*
 * Registers a configuration provider with the XWork configuration manager and withdraws it again,
 * publishing an XWorkStateChangeEvent after each change. The constructor fetches the shared
 * configuration manager from the global container by name and builds the provider through the
 * Spring bean factory. afterPropertiesSet first drops any provider of the same class name, then
 * adds this one. destroy removes the same provider instance. startup and shutdown do nothing.
 */
package com.normevio.lockpoint.struts;

import com.atlassian.confluence.event.events.plugin.XWorkStateChangeEvent;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.spring.container.ContainerManager;
import com.normevio.lockpoint.events.XworkLoggingEventListener;
import com.normevio.lockpoint.framework.FrameworkManager;
import com.opensymphony.xwork2.config.ConfigurationManager;
import com.opensymphony.xwork2.config.ContainerProvider;

import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;

/** Registers the Lockpoint configuration provider with the Struts
 * configuration manager and removes it again on destroy.
 */
public class StrutsFrameworkManager implements FrameworkManager {

    private static final Logger logger = LoggerFactory.getLogger(StrutsFrameworkManager.class);
    /**
     * Looked up from the global container by the name "strutsConfigurationManager" instead of
     * being injected; both registration and removal act on this one manager.
     */
    private final ConfigurationManager configurationManager;

    /**
     * Built once per manager; destroy removes it by passing this same object, so the instance
     * added in afterPropertiesSet must be the one held here.
     */
    private final StrutsLockpointConfigurationProvider configurationProvider;
    private final EventPublisher eventPublisher;


    @Inject
    public StrutsFrameworkManager(@ComponentImport EventPublisher eventPublisher,
                                  AutowireCapableBeanFactory beanFactory,
                                  XworkLoggingEventListener xworkLoggingEventListener) {
        configurationManager = (ConfigurationManager) ContainerManager.getComponent("strutsConfigurationManager", ConfigurationManager.class);


        this.eventPublisher = eventPublisher;
        // createBean lets Spring supply the provider's constructor arguments, the bean factory and
        // the plugin accessor.
        this.configurationProvider = (StrutsLockpointConfigurationProvider) beanFactory.createBean(StrutsLockpointConfigurationProvider.class);
    }

    public void afterPropertiesSet() {

        logger.debug("Adding LCP to containerprovider, LCP={}",configurationProvider);
        // Remove providers of the same class that were installed earlier
        removeDuplicateProviders();
        // Added only after duplicates are gone, so the manager holds at most one provider with
        // this class name.
        configurationManager.addContainerProvider(configurationProvider);

        logger.debug("Begin sending XWorkStateChangeEvent");
        // Published after the provider list has changed, so listeners that react to the event see
        // the new provider.
        eventPublisher.publish(new XWorkStateChangeEvent(this));
        logger.debug("End sending XWorkStateChangeEvent");

    }

    @Override
    public void startup() {

    }

    @Override
    public void shutdown() {

    }

    @Override
    public void destroy() {

        logger.debug("Removing LCP from containerprovider; LCP={}",configurationProvider);
        configurationManager.removeContainerProvider(configurationProvider);

        logger.debug("Sending XWorkStateChangeEvent");
        // Published after removal, matching afterPropertiesSet, so listeners also see the provider
        // leave.
        eventPublisher.publish(new XWorkStateChangeEvent(this));
    }

    /**
     * Compares class names rather than Class objects or instances. A provider of the same class
     * loaded by a different class loader therefore also matches, and so does this manager's own
     * provider if it was already added.
     */
    private void removeDuplicateProviders() {
        List<ContainerProvider> providers = configurationManager.getContainerProviders();

        String myClassName = configurationProvider.getClass().getName();

        providers.stream().filter(p -> p.getClass().getName().equals(myClassName))
                .forEach(existingProvider -> {
                	logger.error("Removing duplicate, previously-installed provider " + existingProvider);
                    configurationManager.removeContainerProvider(existingProvider);
                });

    }

}
