/*
 * Exposes the plugin's imported Spring application context so other code can fetch beans by name
 * or type and inject properties into objects built outside the container. The constructor stores
 * itself in a static field, so code that the container does not manage can reach it through
 * getInstance, which returns null until the container has created this component.
 */
package com.normevio.lockpoint.util;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import jakarta.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class LockpointPluginContainerManager
{
    private static final Logger log = LoggerFactory.getLogger(LockpointPluginContainerManager.class);
    private static LockpointPluginContainerManager instance;
    private ApplicationContext applicationContext;

    @Inject
    public LockpointPluginContainerManager(
        @ComponentImport ApplicationContext applicationContext)
    {
        this.applicationContext = applicationContext;
        instance = this;
    }

    public <T> T getComponent(String name, Class<T> clazz)
    {
        return applicationContext.getBean(name, clazz);
    }

    public <T> T getComponent(Class<T> clazz)
    {
        return applicationContext.getBean(clazz);
    }

    public Object getComponentByName(String name)
    {
        return applicationContext.getBean(name);
    }

    public void autowireComponent(Object component) {
        // Setters are matched to bean names, and because the dependency check is on, Spring throws
        // if a property cannot be filled.
        applicationContext.getAutowireCapableBeanFactory().autowireBeanProperties(component, AutowireCapableBeanFactory.AUTOWIRE_BY_NAME, true);
    }

    public static LockpointPluginContainerManager getInstance()
    {
        return instance;
    }
    
}
