/*
 * Logs Struts state change events at debug level, registering with the event publisher after
 * Spring builds the bean and unregistering when it is destroyed.
 */
package com.normevio.lockpoint.events;

import com.atlassian.confluence.event.events.plugin.StrutsStateChangeEvent;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

/**
 * This is just here to report on when Struts starts and stops.
 */
@Component
public class StrutsLoggingEventListener implements DisposableBean, InitializingBean {

    private static final Logger log = LoggerFactory.getLogger(StrutsLoggingEventListener.class);

    private EventPublisher eventPublisher;

    @Inject
    public StrutsLoggingEventListener(@ComponentImport EventPublisher eventPublisher) {
        this.eventPublisher = eventPublisher;
    }

    public void afterPropertiesSet() {
        // Done here, not in the constructor, so events reach only a fully built listener.
        eventPublisher.register(this);
    }

    public void destroy() {
        // Stops the publisher holding and calling this bean after shutdown.
        eventPublisher.unregister(this);
    }

    @EventListener
    public void handleStrutsEvent(StrutsStateChangeEvent event) {
        // The placeholder defers the event's toString until debug is enabled.
        log.debug("Received event: {}", event);
    }

}
