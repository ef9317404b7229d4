/*
 * Installs and removes the plugin's overrides of XWork actions. The constructor creates the
 * remove-attachment-version interceptor through the bean factory and adds two injections of it,
 * one for the json namespace and one for pages, after the four action class overrides in mappings.
 * startup installs the Velocity string resource loader, applies every mapping and rebuilds the
 * runtime configuration. shutdown reverts each mapping, destroys the interceptor, removes the
 * loader and rebuilds the configuration again.
 */
package com.normevio.lockpoint.xwork;

import com.normevio.lockpoint.ActionClassOverride;
import com.normevio.lockpoint.ActionManipulation;
import com.normevio.lockpoint.InterceptorInjection;
import com.normevio.lockpoint.actions.OverrideAttachFileAction;
import com.normevio.lockpoint.actions.OverrideRemoveAttachmentAction;
import com.normevio.lockpoint.actions.OverrideViewPageAttachmentsAction;
import com.normevio.lockpoint.framework.FrameworkManager;
import com.normevio.lockpoint.velocity.srl.StringResourceLoaderInstaller;
import com.normevio.lockpoint.xwork.interceptors.XworkRemoveAttachmentVersionInterceptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;

public class XworkFrameworkManager implements FrameworkManager {

	private static final Logger logger = LoggerFactory.getLogger(XworkFrameworkManager.class);

	private final AutowireCapableBeanFactory beanFactory;

	private final StringResourceLoaderInstaller resourceLoaderInstaller;

	private XworkRemoveAttachmentVersionInterceptor interceptor;

	public XworkFrameworkManager(AutowireCapableBeanFactory beanFactory,
								 StringResourceLoaderInstaller resourceLoaderInstaller) {
		this.beanFactory = beanFactory;
		this.resourceLoaderInstaller = resourceLoaderInstaller;
		interceptor = beanFactory.createBean(XworkRemoveAttachmentVersionInterceptor.class);
		// mappings is initialised with its field declaration, so it already holds the four
		// overrides when this constructor body runs, and the two injections are added after them.
		mappings.add(new InterceptorInjection(interceptor, "json", "removeattachmentversion"));
		mappings.add(new InterceptorInjection(interceptor, "pages", "removeattachmentversion"));
	}

	/**
	 * Each override pairs an action class name with a namespace and an action name. The
	 * viewpageattachments and doattachfile actions share the same override class.
	 */
	private final List<ActionManipulation> mappings = new ArrayList<>(
			Arrays.asList(new ActionClassOverride(OverrideViewPageAttachmentsAction.class.getName(),"pages", "viewpageattachments"),
			                new ActionClassOverride(OverrideViewPageAttachmentsAction.class.getName(),"pages", "doattachfile"),
			                new ActionClassOverride(OverrideAttachFileAction.class.getName(),"pages", "attachfile"),
			                new ActionClassOverride(OverrideRemoveAttachmentAction.class.getName(),"json", "removeattachment")));


	@Override
	public void startup() {
		// A failure here is only logged, so the action mappings are still applied and the
		// configuration is still rebuilt.
		try {
			resourceLoaderInstaller.installVelocityResourceLoaderUsingThreadLocal();
			logger.debug("Done setting up Lockpoint-specific SRL");
		} catch (Throwable t) { logger.error("Couldn't set up SRL", t); }

		for (ActionManipulation mapping : mappings) {
			mapping.apply();
		}
		logger.debug("Rebuilding runtime configuration after startup");
		// This runs once after the loop, so the rebuild sees every mapping already applied, not
		// just some of them.
		ActionManipulation.rebuildConfiguration();
	}

	@Override
	public void shutdown() {
		for (ActionManipulation action : mappings) {
			action.revert();
		}
		// The field is set to null after destroyBean, so a repeated shutdown skips destroying the
		// interceptor again.
		if(interceptor != null) {
			beanFactory.destroyBean(interceptor);
			interceptor = null;
		}
		resourceLoaderInstaller.removeVelocityResourceLoaderUsingThreadLocal();

		logger.debug("Rebuilding runtime configuration after shutdown");
		ActionManipulation.rebuildConfiguration();
	}
}
