/*
 * Passes license change notifications from the plugin license event registry on to the program's
 * own event stream. Spring calls afterPropertiesSet after construction, which registers this
 * instance with the registry, and calls destroy on teardown, which unregisters it. Events
 * therefore arrive only between those two calls. Each incoming license event, whatever its kind,
 * becomes a new LockpointLicenseEvent published on the shared EventPublisher with this listener as
 * its source.
 */
package com.normevio.lockpoint.licensing;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseEventRegistry;
import com.atlassian.upm.api.license.event.PluginLicenseEvent;
import com.normevio.lockpoint.events.LockpointLicenseEvent;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

/**
 * This class registers as a listener for license events
 */
@Component
public class MarketplaceLicenseEventListener implements InitializingBean, DisposableBean {
    private static final Logger logger = LoggerFactory.getLogger(MarketplaceLicenseEventListener.class);
    private final PluginLicenseEventRegistry pluginLicenseEventRegistry;
    private final EventPublisher eventPublisher;

    @Inject
    public MarketplaceLicenseEventListener(final @ComponentImport PluginLicenseEventRegistry pluginLicenseEventRegistry,
                                           @ComponentImport EventPublisher eventPublisher) {
        this.pluginLicenseEventRegistry = pluginLicenseEventRegistry;
        this.eventPublisher = eventPublisher;
    }

    @Override
    public void afterPropertiesSet() {
        pluginLicenseEventRegistry.register(this);
    }

    @Override
    public void destroy() {
        pluginLicenseEventRegistry.unregister(this);
    }

    @EventListener
    public void handlePluginLicenseEvent(final PluginLicenseEvent pluginLicenseEvent) {
        logger.debug("Issuing new LockpointLicenseEvent");
        // None of the incoming event's details are passed on, so subscribers only learn that some
        // license change happened and must query the license state again.
        eventPublisher.publish(new LockpointLicenseEvent(this));
    }

}
