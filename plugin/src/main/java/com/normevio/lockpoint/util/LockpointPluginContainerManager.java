/*
 * Spring component that wraps the plugin's ApplicationContext for bean lookup by name, by type or
 * by both, and for autowiring the properties of objects that Spring did not create. The
 * constructor stores the instance in a static field, so code outside injection can reach it
 * through getInstance. getInstance returns null until Spring has built the bean, and after that it
 * returns the most recently constructed instance.
 */
package com.normevio.lockpoint.util;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class LockpointPluginContainerManager {
    private ApplicationContext applicationContext;
    private static LockpointPluginContainerManager instance;

    @Inject
    public LockpointPluginContainerManager(@ComponentImport ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
        instance = this;
    }

    public <T> T getComponent(String name, Class<T> requiredType) {
        return applicationContext.getBean(name, requiredType);
    }

    public <T> T getComponent(Class<T> requiredType) {
        return applicationContext.getBean(requiredType);
    }

    public Object getComponentByName(String name) {
        return applicationContext.getBean(name);
    }

    /**
     * Wires properties by matching bean names, with dependency checking on, so object references
     * that cannot be resolved raise an error rather than staying null.
     */
    public void autowireComponent(Object obj) {
        AutowireCapableBeanFactory autowireCapableBeanFactory = applicationContext.getAutowireCapableBeanFactory();
        autowireCapableBeanFactory.autowireBeanProperties(obj, AutowireCapableBeanFactory.AUTOWIRE_BY_NAME, true);
    }

    public static LockpointPluginContainerManager getInstance() {
        return instance;
    }

}
