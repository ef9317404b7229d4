/*
 * Registers itself with the event publisher once the Spring bean is initialised, and unregisters
 * on destroy. It routes plugin, license and cluster events to Lockpoint components. Install and
 * enable events report a plugin key to the cross-reference manager as enabled; disable and
 * uninstall events report it as disabled. A disabling event for Lockpoint's own key shuts its
 * functions down. Host licence updates and Lockpoint license events both call onLicenseChanged,
 * whether the Lockpoint event arrives directly or unwrapped from a cluster wrapper. Each handler
 * logs the event at debug level first.
 */
package com.normevio.lockpoint.events;

import com.atlassian.confluence.event.events.admin.LicenceUpdatedEvent;
import com.atlassian.confluence.event.events.cluster.ClusterEventWrapper;
import com.atlassian.confluence.event.events.plugin.PluginDisableEvent;
import com.atlassian.confluence.event.events.plugin.PluginEnableEvent;
import com.atlassian.confluence.event.events.plugin.PluginInstallEvent;
import com.atlassian.confluence.event.events.plugin.PluginUninstallEvent;
import com.atlassian.event.Event;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.events.PluginDisablingEvent;
import com.atlassian.plugin.event.events.PluginEvent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.normevio.lockpoint.lifecycle.StartupAndShutdown;
import com.normevio.lockpoint.xrefs.PluginXrefManager;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

/**
 *  Listens for plugin, license and cluster events and forwards them to the Lockpoint components.
 */
@Component
public class AnnotationBasedEventListener implements DisposableBean, InitializingBean {
    private static final Logger log = LoggerFactory.getLogger(AnnotationBasedEventListener.class);

    private final EventPublisher eventPublisher;

    private final StartupAndShutdown startupAndShutdown;

    private final PluginXrefManager pluginXrefManager;

    @Inject
    public AnnotationBasedEventListener(@ComponentImport EventPublisher eventPublisher, StartupAndShutdown startupAndShutdown, PluginXrefManager pluginXrefManager) {
        this.eventPublisher = eventPublisher;
        this.startupAndShutdown = startupAndShutdown;
        this.pluginXrefManager = pluginXrefManager;
    }

    @Override
    public void afterPropertiesSet() {
        // Registration happens here, after injection, because the collaborators must already be
        // set; without it none of the @EventListener methods receive events.
        this.eventPublisher.register(this);
    }

    @Override
    public void destroy() {
        // Stops the publisher from delivering events to a bean Spring is tearing down.
        this.eventPublisher.unregister(this);
    }

    @EventListener
    public void handlePluginDisabling(PluginDisablingEvent event)
    {
        logEvent(event);
        // Only the disabling of this one fixed plugin key stops Lockpoint functions; other
        // plugins' disabling events are just logged.
        if(event.getPlugin().getKey().equals("com.obrono.plugins.lockpoint"))
        {
            log.debug("Received PluginDisablingEvent - invoking disableLockpointFunctions");
            startupAndShutdown.disableLockpointFunctions();
        }
    }

    /**
     * Unwraps a cluster event and handles it if it is a Lockpoint license event.
     */
    @EventListener
    public void handleClusterEventWrapper(ClusterEventWrapper event)
    {
        logEvent(event);
        // Events delivered through the cluster arrive wrapped; unwrapping lets a Lockpoint license
        // event from the cluster reach the same handling as a local one.
        Event originalEvent = event.getEvent();
        log.debug("Received Cluster Event Wrapper: {} / {}", event, originalEvent);
        if( originalEvent instanceof LockpointLicenseEvent)
        {
            // Calls the public handler directly, so the inner event is logged a second time there.
            handleLockpointLicenseEvent((LockpointLicenseEvent) originalEvent);
        }
    }

    @EventListener
    public void handleLicenseUpdatedEvent(LicenceUpdatedEvent event)
    {
        logEvent(event);
        // Host licence changes and Lockpoint license events both end in the same onLicenseChanged
        // call.
        startupAndShutdown.onLicenseChanged();
    }

    @EventListener
    public void handlePluginInstallEvent(PluginInstallEvent event){
        logEvent(event);
        // Installing a plugin is treated the same as enabling it.
        pluginXrefManager.receivedPluginEnabledEvent(event.getPluginKey());
    }

    @EventListener
    public void handlePluginEnableEvent(PluginEnableEvent event){
        logEvent(event);
        pluginXrefManager.receivedPluginEnabledEvent(event.getPluginKey());
    }
    @EventListener
    public void handlePluginDisableEvent(PluginDisableEvent event){
        logEvent(event);
        pluginXrefManager.receivedPluginDisabledEvent(event.getPluginKey());
    }
    @EventListener
    public void handlePluginUninstallEvent(PluginUninstallEvent event){
        logEvent(event);
        // Uninstalling a plugin is treated the same as disabling it.
        pluginXrefManager.receivedPluginDisabledEvent(event.getPluginKey());
    }

    /**
     * Reached both from the publisher and from handleClusterEventWrapper after unwrapping.
     */
    @EventListener
    public void handleLockpointLicenseEvent(LockpointLicenseEvent event){
        logEvent(event);
        startupAndShutdown.onLicenseChanged();
    }

    private void logEvent(final Event event)
    {
        log.debug("Received event: {}", event);
    }

    /**
     * Chosen at compile time by the argument's static type: handlePluginDisabling's event binds to
     * this PluginEvent overload, the other handlers' events to the Event one.
     */
    private void logEvent(final PluginEvent event)
    {
        log.debug("Received event: {}", event);
    }

}
