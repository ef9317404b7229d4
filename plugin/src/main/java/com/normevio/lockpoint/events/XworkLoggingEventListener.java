/*
 * Writes each XWork state change event to the debug log and does nothing else. The bean subscribes
 * to the injected event publisher after Spring creates it and unsubscribes on destroy, so logging
 * lasts exactly as long as the bean.
 */
package com.normevio.lockpoint.events;

import com.atlassian.confluence.event.events.plugin.XWorkStateChangeEvent;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

@Component
public class XworkLoggingEventListener implements DisposableBean, InitializingBean
{
    private static final Logger log = LoggerFactory.getLogger(XworkLoggingEventListener.class);

    private EventPublisher eventPublisher;

    @Inject
    public XworkLoggingEventListener(@ComponentImport EventPublisher eventPublisher){
        this.eventPublisher = eventPublisher;
    }

    @Override
    public void afterPropertiesSet(){
        // Without this registration the annotated handler below would never be called.
        eventPublisher.register(this);
    }

    @Override
    public void destroy(){
        eventPublisher.unregister(this);
    }

    @EventListener
    public void handleXworkEvent(XWorkStateChangeEvent event)
    {
        // The placeholder defers the event's toString until debug logging is actually enabled.
        log.debug("Received event: {}", event);
    }
}
