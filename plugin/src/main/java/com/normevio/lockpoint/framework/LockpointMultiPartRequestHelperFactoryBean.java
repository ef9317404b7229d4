/*
 * Provides the lockpointMultiPartRequestHelper bean, picking the implementation for the host
 * version with the same threshold test as the other framework factories. Because isSingleton
 * returns false, each lookup runs the version check again and yields a new instance.
 */
package com.normevio.lockpoint.framework;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.normevio.lockpoint.Versions;
import com.normevio.lockpoint.WebWorkMultiPartHelper;
import com.normevio.lockpoint.MultiPartRequestHelperImpl;

import javax.inject.Inject;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.stereotype.Component;

@Component(value="lockpointMultiPartRequestHelper")
public class LockpointMultiPartRequestHelperFactoryBean implements FactoryBean<LockpointMultiPartRequestHelper> {
    @Inject
    @ComponentImport
    private ApplicationProperties applicationProperties;


    public LockpointMultiPartRequestHelper getObject()
    {
        // A version at or above StrutsVersion.CONFLUENCE_VERSION gets MultiPartRequestHelperImpl,
        // and an earlier one gets WebWorkMultiPartHelper.
        return Versions.isVersionAtLeast(applicationProperties.getVersion(),  StrutsVersion.CONFLUENCE_VERSION) ?
                new MultiPartRequestHelperImpl() : new WebWorkMultiPartHelper();
    }
    public Class getObjectType()
    {
        return LockpointMultiPartRequestHelper.class;
    }
    public boolean isSingleton()
    {
        // Non-singleton, so callers never share one helper instance.
        return false;
    }
}
