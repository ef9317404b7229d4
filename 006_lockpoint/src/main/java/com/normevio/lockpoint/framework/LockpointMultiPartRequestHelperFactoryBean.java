/*
 * Returns a multipart-request helper chosen by the running application version. When
 * VersionComparator.isAtLeast accepts the version against StrutsVersion's "8.0" threshold, the
 * Struts implementation is returned; otherwise the XWork one is. Because isSingleton returns
 * false, the container may call getObject for every lookup.
 */
package com.normevio.lockpoint.framework;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.normevio.lockpoint.StrutsMultiPartRequestHelper;
import com.normevio.lockpoint.VersionComparator;
import com.normevio.lockpoint.XworkMultiPartRequestHelper;

import javax.inject.Inject;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.stereotype.Component;

/**
 * Supplies the version-appropriate {@link LockpointMultiPartRequestHelper}: the
 * Struts2 implementation on Confluence {@code >= 8.0}, the legacy XWork one
 * otherwise.
 */
@Component("lockpointMultiPartRequestHelper")
public class LockpointMultiPartRequestHelperFactoryBean
        implements FactoryBean<LockpointMultiPartRequestHelper>
{
    @ComponentImport
    @Inject
    private ApplicationProperties applicationProperties;

    @Override
    public LockpointMultiPartRequestHelper getObject()
    {
        // The version is read again on each call; nothing is cached between calls.
        if (VersionComparator.isAtLeast(applicationProperties.getVersion(), StrutsVersion.STRUTS_250_CONFLUENCE_VERSION))
        {
            return new StrutsMultiPartRequestHelper();
        }
        else
        {
            return new XworkMultiPartRequestHelper();
        }
    }

    @Override
    public Class getObjectType()
    {
        return LockpointMultiPartRequestHelper.class;
    }

    @Override
    public boolean isSingleton()
    {
        // Not a singleton, so each getObject call builds a new helper instead of sharing one
        // instance.
        return false;
    }
}
