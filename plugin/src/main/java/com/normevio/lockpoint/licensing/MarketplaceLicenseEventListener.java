/*
 * Bridges UPM license events to the plugin's own event type. After injection it registers itself
 * with the UPM license event registry and unregisters on destroy. Each PluginLicenseEvent it
 * receives is republished as a new LockpointLicenseEvent on the event publisher.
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

@Component
public class MarketplaceLicenseEventListener implements DisposableBean, InitializingBean {
    private static final Logger logger = LoggerFactory.getLogger(MarketplaceLicenseEventListener.class);
    private PluginLicenseEventRegistry licenseEventRegistry;
    private EventPublisher eventPublisher;

    @Inject
    public MarketplaceLicenseEventListener(@ComponentImport PluginLicenseEventRegistry licenseEventRegistry,
                                           @ComponentImport EventPublisher eventPublisher) {
        this.licenseEventRegistry = licenseEventRegistry;
        this.eventPublisher = eventPublisher;
    }

    @Override
    public void afterPropertiesSet() {
        // Registration happens only after both collaborators are injected, and
        // handlePluginLicenseEvent receives nothing until it is done.
        licenseEventRegistry.register(this);
    }

    @Override
    public void destroy() {
        // Unregistering stops the registry from delivering events to a destroyed bean.
        licenseEventRegistry.unregister(this);
    }

    @EventListener
    public void handlePluginLicenseEvent(PluginLicenseEvent event){

        logger.debug("Issuing new LockpointLicenseEvent");

        // The new event carries no data from the UPM event, so listeners have to query the license
        // state themselves.
        eventPublisher.publish(new LockpointLicenseEvent());
    }
}
