/*
 * Wires a Velocity string resource loader and a set of XWork overrides into the running
 * application, and takes them back out. The constructor builds the attachment-version interceptor
 * through the Spring bean factory and appends two interceptor bindings to four action override
 * specs. Startup installs the loader, registers each entry in list order and rebuilds the runtime
 * configuration once. Shutdown unregisters each entry, destroys the interceptor, removes the
 * loader and rebuilds again.
 */
package com.normevio.lockpoint.xwork;

import com.normevio.confluencedelegator.api.StringResourceLoaderInstaller;
import com.normevio.lockpoint.ActionOverrideSpec;
import com.normevio.lockpoint.InterceptorBinding;
import com.normevio.lockpoint.OverrideRegistration;
import com.normevio.lockpoint.actions.OverrideAttachFileAction;
import com.normevio.lockpoint.actions.OverrideRemoveAttachmentAction;
import com.normevio.lockpoint.actions.OverrideViewPageAttachmentsAction;
import com.normevio.lockpoint.framework.FrameworkManager;
import com.normevio.lockpoint.xwork.interceptors.XworkRemoveAttachmentVersionInterceptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;

/**
 * <p>
 * Installs and uninstalls XWork interceptors and action overrides, such as the
 * one needed for removing versions of an attachment, and the Lockpoint-specific
 * Velocity resource loader.
 * </p>
 */
public class XworkFrameworkManager implements FrameworkManager {

    private static final Logger log = LoggerFactory.getLogger(XworkFrameworkManager.class);

    private final AutowireCapableBeanFactory beanFactory;

    private final StringResourceLoaderInstaller resourceLoaderInstaller;

    private XworkRemoveAttachmentVersionInterceptor removeVersionInterceptor;

    /**
     * <p>
     * Initializes the framework manager.
     * </p>
     */
    public XworkFrameworkManager(AutowireCapableBeanFactory beanFactory,
	    StringResourceLoaderInstaller resourceLoaderInstaller) {
	this.beanFactory = beanFactory;
	this.resourceLoaderInstaller = resourceLoaderInstaller;

	/* Initialize interceptor. */
	removeVersionInterceptor = (XworkRemoveAttachmentVersionInterceptor) beanFactory
		.createBean(XworkRemoveAttachmentVersionInterceptor.class);
	// The overrides field is filled by its initializer before this constructor body runs, even
	// though it is declared below, and the ArrayList wrapper lets it grow. After these two adds it
	// holds six registrations: the four action overrides, then the interceptor bound to
	// removeattachmentversion in the json and pages namespaces.
	overrides.add(new InterceptorBinding(removeVersionInterceptor, "json",
		"removeattachmentversion"));
	overrides.add(new InterceptorBinding(removeVersionInterceptor, "pages",
		"removeattachmentversion"));
    }

    /** List of overrides to be registered. */
    private final List<OverrideRegistration> overrides = new ArrayList<>(
	    Arrays.asList(new ActionOverrideSpec(
		    OverrideViewPageAttachmentsAction.class.getName(), "pages",
		    "viewpageattachments"), new ActionOverrideSpec(
		    OverrideViewPageAttachmentsAction.class.getName(), "pages",
		    "doattachfile"), new ActionOverrideSpec(
		    OverrideAttachFileAction.class.getName(), "pages",
		    "attachfile"), new ActionOverrideSpec(
		    OverrideRemoveAttachmentAction.class.getName(), "json",
		    "removeattachment")));

    public void afterPropertiesSet() {
    }

    /** {@inheritDoc} */
    @Override
    public void destroy() {
    }

    /** {@inheritDoc} */
    @Override
    public void startup() {

	// Any failure here, including errors, is logged and swallowed, so the overrides below are
	// still registered.
	try {
	    resourceLoaderInstaller
		    .installVelocityResourceLoaderUsingThreadLocal();
	    log.debug("Done setting up Lockpoint-specific SRL");
	} catch (Throwable t) {
	    log.error("Couldn't set up SRL", t);
	}

	for (OverrideRegistration v : overrides) {
	    v.register();
	}

	log.debug("Rebuilding runtime configuration after startup");
	// Rebuilt once, after every registration, so the configuration picks up the whole batch.
	OverrideRegistration.rebuildConfiguration();
    }

    /** {@inheritDoc} */
    @Override
    public void shutdown() {

	for (OverrideRegistration v : overrides) {
	    v.unregister();
	}

	// Clearing the field after destroying the bean means a repeated shutdown does not destroy it
	// twice.
	if (removeVersionInterceptor != null) {
	    beanFactory.destroyBean(removeVersionInterceptor);
	    removeVersionInterceptor = null;
	}

	resourceLoaderInstaller.removeVelocityResourceLoaderUsingThreadLocal();

	log.debug("Rebuilding runtime configuration after shutdown");
	OverrideRegistration.rebuildConfiguration();
    }
}
