/*
 * Provides the frameworkManager bean by choosing a FrameworkManager implementation from the host
 * application's version. A version at or above StrutsVersion.CONFLUENCE_VERSION gets the Struts
 * class, and any earlier version gets the Xwork one. The chosen class is built through the Spring
 * bean factory so its own dependencies are injected. Because the bean is a singleton, the choice
 * is made once.
 */
package com.normevio.lockpoint.framework;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.normevio.lockpoint.Versions;
import com.normevio.lockpoint.struts.StrutsFrameworkManager;
import com.normevio.lockpoint.xwork.XworkFrameworkManager;

import javax.inject.Inject;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.stereotype.Component;

@Component(value = "frameworkManager")
public class FrameworkManagerFactoryBean implements FactoryBean<FrameworkManager> {
    @Inject
    @ComponentImport
    private ApplicationProperties applicationProperties;

    @Inject
    private AutowireCapableBeanFactory beanFactory;

    @Override
    public FrameworkManager getObject() {
        Class frameworkClass = Versions.isVersionAtLeast(applicationProperties.getVersion(), StrutsVersion.CONFLUENCE_VERSION)
                ? StrutsFrameworkManager.class
                : XworkFrameworkManager.class;

        // createBean instantiates and autowires the class, unlike plain new, so the chosen manager
        // gets its collaborators.
        return (FrameworkManager) beanFactory.createBean(frameworkClass);
    }

    @Override
    public Class<? extends FrameworkManager> getObjectType() {
        return FrameworkManager.class;
    }

    @Override
    public boolean isSingleton() {
        return true;
    }
}
