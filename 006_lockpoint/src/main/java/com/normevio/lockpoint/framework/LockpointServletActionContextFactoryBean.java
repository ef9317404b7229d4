/*
 * Chooses one of three servlet-action-context implementations from the application version,
 * checking the newest threshold first. The bean is declared a singleton, so the chosen context is
 * normally created once and shared by its consumers, such as DeferredMessageManager.
 */
package com.normevio.lockpoint.framework;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.normevio.lockpoint.Struts250ServletActionContext;
import com.normevio.lockpoint.Struts630ServletActionContext;
import com.normevio.lockpoint.VersionComparator;
import com.normevio.lockpoint.XworkServletActionContext;

import javax.inject.Inject;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.stereotype.Component;

/**
 * Supplies the version-appropriate {@link LockpointServletActionContext}
 * implementation: {@code >= 8.5.4} STRUTS_2 6.3,
 * {@code >= 8.0} STRUTS_2 2.5,
 * older versions the legacy XWork context.
 */
@Component("lockpointServletActionContext")
public class LockpointServletActionContextFactoryBean implements FactoryBean<LockpointServletActionContext>
{
	@ComponentImport
	@Inject
	private ApplicationProperties applicationProperties;

	@Override
	public LockpointServletActionContext getObject()
	{

		String version = applicationProperties.getVersion();
		// The "8.5.4" check must come before the "8.0" check, since a version passing the first
		// passes the second as well. If the order were swapped, "8.5.4" would get the 2.5 context.
		if (VersionComparator.isAtLeast(version, StrutsVersion.STRUTS_630_CONFLUENCE_VERSION)) {
			return new Struts630ServletActionContext();
		}
		else if (VersionComparator.isAtLeast(version, StrutsVersion.STRUTS_250_CONFLUENCE_VERSION)) {
		    return new Struts250ServletActionContext();
		}
		else {
		    return new XworkServletActionContext();
		}
	}

	@Override
	public Class getObjectType() {
	    return LockpointServletActionContext.class;
	}

	@Override
	public boolean isSingleton()
	{
	    return true;
	}
}
