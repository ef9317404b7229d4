/*
 * Provides the lockpointServletActionContext bean, which DeferredMessageManager uses to reach the
 * current request. The implementation is chosen by host version, using the same threshold as the
 * other framework factories. Because the bean is a singleton, one instance is chosen once and
 * shared by all components.
 */
package com.normevio.lockpoint.framework;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.normevio.lockpoint.Versions;
import com.normevio.lockpoint.WebWorkServletActionContext;
import com.normevio.lockpoint.ServletActionContextImpl;

import javax.inject.Inject;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.stereotype.Component;

@Component(value="lockpointServletActionContext")
public class LockpointServletActionContextFactoryBean implements FactoryBean<LockpointServletActionContext> {
    @Inject
    @ComponentImport
    private ApplicationProperties applicationProperties;


    public LockpointServletActionContext getObject(){
        // At or above StrutsVersion.CONFLUENCE_VERSION ServletActionContextImpl is used, and below
        // it WebWorkServletActionContext.
        return Versions.isVersionAtLeast(applicationProperties.getVersion(),  StrutsVersion.CONFLUENCE_VERSION) ?
                new ServletActionContextImpl()  : new WebWorkServletActionContext();
    }
    public Class getObjectType(){
        return LockpointServletActionContext.class;
    }
    /**
     * Spring caches the first object returned, so the version is checked only once.
     */
    public boolean isSingleton(){return true;}
}
