/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.host;

import com.opensymphony.xwork2.ObjectFactory;
import java.util.Map;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;

/**
 * Struts' object factory of the host: actions and interceptors are wired from the plug-in's
 * components and the host's services, by setter name and by @Inject, as Confluence wires them.
 * XWork 1's factory of a host before 8.0 ({@link Xwork}) wires its actions, interceptors and results so.
 */
public class HostObjectFactory extends ObjectFactory {
    private static volatile AutowireCapableBeanFactory beanFactory;

    static void setBeanFactory(AutowireCapableBeanFactory factory) {
        beanFactory = factory;
    }

    @Override
    public Object buildBean(Class clazz, Map<String, Object> extraContext) throws Exception {
        return wire(super.buildBean(clazz, extraContext));
    }

    private static Object wire(Object bean) {
        AutowireCapableBeanFactory factory = beanFactory;
        if (factory != null) {
            factory.autowireBeanProperties(bean, AutowireCapableBeanFactory.AUTOWIRE_BY_NAME, false);
            factory.autowireBean(bean);
        }
        return bean;
    }

    static class Xwork extends com.opensymphony.xwork.ObjectFactory {
        @Override
        public Object buildBean(String className) throws Exception {
            return wire(super.buildBean(className));
        }
    }
}
