package com.normevio.lockpoint.framework;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.normevio.lockpoint.VersionComparator;
import com.normevio.lockpoint.struts.StrutsFrameworkManager;
import com.normevio.lockpoint.xwork.XworkFrameworkManager;

import javax.inject.Inject;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.stereotype.Component;

/**
 * Supplies the version-appropriate {@link FrameworkManager} implementation:
 * {@link com.normevio.lockpoint.struts.StrutsFrameworkManager} on Confluence
 * {@code >= 8.0}, or {@link com.normevio.lockpoint.xwork.XworkFrameworkManager}
 * on older versions.
 */
@Component("frameworkManager")
public class FrameworkManagerFactoryBean
        implements FactoryBean<FrameworkManager>, DisposableBean
{
    @ComponentImport
    @Inject
    private ApplicationProperties applicationProperties;

    @Inject
    private AutowireCapableBeanFactory beanFactory;

    private FrameworkManager frameworkManager;

    /**
     * Creates a new autowired instance on every call and keeps the latest one for destroy().
     * Struts from Confluence 8.0, XWork below.
     */
    @Override
    public FrameworkManager getObject()
    {
        Class<? extends FrameworkManager> implClass = isStruts2Version()
                ? StrutsFrameworkManager.class : XworkFrameworkManager.class;
        // autowire the concrete implementation so its own @Inject deps resolve
        frameworkManager = (FrameworkManager) beanFactory.createBean(implClass);
        return frameworkManager;
    }

    private boolean isStruts2Version()
    {
        return VersionComparator.isAtLeast(applicationProperties.getVersion(), StrutsVersion.STRUTS_250_CONFLUENCE_VERSION);
    }

    @Override
    public Class<? extends FrameworkManager> getObjectType()
    {
        return FrameworkManager.class;
    }

    /**
     * As a singleton, Spring caches the first getObject() result, so normally one instance is
     * built.
     */
    @Override
    public boolean isSingleton()
    {
        return true;
    }

    /**
     * Our own DisposableBean#destroy (for the factory, not returned implementation)
     * which just delegates to implementation then.
     */
    @Override
    public void destroy() throws Exception {
        // Nothing to release if getObject() never ran; until then frameworkManager is null.
        if (frameworkManager != null) {
            frameworkManager.destroy();
        }
    }
}
