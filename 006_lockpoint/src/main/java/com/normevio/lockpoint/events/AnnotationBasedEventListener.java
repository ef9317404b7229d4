/*
 * Routes Confluence and plugin-framework events to the lockpoint lifecycle and plugin
 * cross-reference components. The bean subscribes to the event publisher once Spring has built it
 * and unsubscribes when it is destroyed. Install and enable events report a plugin key as enabled
 * to PluginXrefManager, and disable and uninstall events report it as disabled. A local
 * LicenceUpdatedEvent, or a LockpointLicenseEvent received directly or unwrapped from a
 * ClusterEventWrapper, leads to StartupAndShutdown.onLicenseChanged. A PluginDisablingEvent for
 * one fixed plugin key switches off lockpoint functions.
 */
package com.normevio.lockpoint.events;

import com.atlassian.confluence.event.events.admin.LicenceUpdatedEvent;
import com.atlassian.confluence.event.events.cluster.ClusterEventWrapper;
import com.atlassian.confluence.event.events.plugin.PluginDisableEvent;
import com.atlassian.confluence.event.events.plugin.PluginEnableEvent;
import com.atlassian.confluence.event.events.plugin.PluginInstallEvent;
import com.atlassian.confluence.event.events.plugin.PluginUninstallEvent;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.events.PluginDisablingEvent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.normevio.lockpoint.lifecycle.StartupAndShutdown;
import com.normevio.lockpoint.xrefs.PluginXrefManager;

import java.lang.reflect.InvocationTargetException;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

@Component
public class AnnotationBasedEventListener implements DisposableBean, InitializingBean
{
    private static final Logger log = LoggerFactory.getLogger(AnnotationBasedEventListener.class);

    private final EventPublisher eventPublisher;
    private final StartupAndShutdown startupAndShutdown;
    private final PluginXrefManager pluginXrefManager;

    @Inject
    public AnnotationBasedEventListener(@ComponentImport EventPublisher eventPublisher, StartupAndShutdown startupAndShutdown, PluginXrefManager pluginXrefManager){
        this.eventPublisher = eventPublisher;
        this.startupAndShutdown = startupAndShutdown;
        this.pluginXrefManager = pluginXrefManager;
    }

    @Override
    public void afterPropertiesSet(){
        // Registering here, rather than in the constructor, means handlers are called only after
        // all three collaborators have been injected.
        eventPublisher.register(this);
    }

    @Override
    public void destroy(){
        // Unregistering stops the publisher from delivering events to a listener whose bean has
        // been disposed.
        eventPublisher.unregister(this);
    }

    @EventListener
    public void handlePluginDisabling(PluginDisablingEvent event)
    {
        logEvent(event);
        // Only the disabling of the plugin with this exact key triggers shutdown; disabling events
        // for other plugins are only logged.
        if(event.getPlugin().getKey().equals("com.obrono.plugins.lockpoint")){
            log.debug("Received PluginDisablingEvent - invoking disableLockpointFunctions");
            startupAndShutdown.disableLockpointFunctions();
        }
    }

    @EventListener
    public void handleClusterEventWrapper(ClusterEventWrapper wrapper)
    {
        logEvent(wrapper);
        try {
            // Failures of the reflective call (method missing, not accessible, or getEvent itself
            // throwing) are caught below and logged, so no exception leaves this handler.
            Object methodResult = ClusterEventWrapper.class.getMethod("getEvent").invoke(wrapper);
            log.debug("Received Cluster Event Wrapper: {} / {}", wrapper, methodResult);

            // Wrapped events of any other type are logged and then ignored; a license event from
            // another cluster node therefore follows the same path as a local one.
            if(methodResult instanceof LockpointLicenseEvent){
                handleLockpointLicenseEvent((LockpointLicenseEvent)methodResult);
            }
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            log.error("Error processing ClusterEventWrapper", e);
        }
    }

    @EventListener
    public void handleLicenseUpdatedEvent(LicenceUpdatedEvent event){
        logEvent(event);
        // Confluence's own licence update and the lockpoint license event get the same reaction.
        startupAndShutdown.onLicenseChanged();
    }

    @EventListener
    public void handlePluginInstallEvent(PluginInstallEvent event){
        logEvent(event);
        // Install and enable both count as "enabled", so the xref manager cannot tell them apart.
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
        // Disable and uninstall both count as "disabled".
        pluginXrefManager.receivedPluginDisabledEvent(event.getPluginKey());
    }

    @EventListener
    public void handlePluginUninstallEvent(PluginUninstallEvent event){
        logEvent(event);
        pluginXrefManager.receivedPluginDisabledEvent(event.getPluginKey());
    }

    @EventListener
    public void handleLockpointLicenseEvent(LockpointLicenseEvent event){
        logEvent(event);
        startupAndShutdown.onLicenseChanged();
    }

    private void logEvent(Object event){
        log.debug("Received event: {}", event);
    }
}
