/*
 * Puts Lockpoint's XWork overrides in place and takes them out again. There are four action
 * overrides and two interceptor overrides across the json and pages namespaces. startup installs
 * the Velocity string resource loader, applies each override and rebuilds the XWork runtime
 * configuration. shutdown removes the overrides, destroys the shared interceptor bean, removes the
 * loader and rebuilds the configuration again.
 */
package com.normevio.lockpoint.xwork;

import com.normevio.lockpoint.ActionOverride;
import com.normevio.lockpoint.InterceptorOverride;
import com.normevio.lockpoint.XworkOverride;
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
    private XworkRemoveAttachmentVersionInterceptor removeAttachmentVersionInterceptor;

    public XworkFrameworkManager(AutowireCapableBeanFactory beanFactory, StringResourceLoaderInstaller resourceLoaderInstaller) {
        this.beanFactory = beanFactory;
        this.resourceLoaderInstaller = resourceLoaderInstaller;

        // createBean has the Spring factory build and autowire the interceptor, and both
        // interceptor overrides share this one instance.
        removeAttachmentVersionInterceptor = (XworkRemoveAttachmentVersionInterceptor) beanFactory.createBean(XworkRemoveAttachmentVersionInterceptor.class);
        // Field initializers run before the constructor body, so overrides already holds the four
        // action overrides here. These two are appended after them, giving six overrides in apply
        // order.
        overrides.add(new InterceptorOverride(removeAttachmentVersionInterceptor, "json", "removeattachmentversion"));
        overrides.add(new InterceptorOverride(removeAttachmentVersionInterceptor, "pages", "removeattachmentversion"));
    }

    private final List<XworkOverride> overrides = new ArrayList<>(Arrays.asList(
            new ActionOverride(OverrideViewPageAttachmentsAction.class.getName(), "pages", "viewpageattachments"),
            new ActionOverride(OverrideViewPageAttachmentsAction.class.getName(), "pages", "doattachfile"),
            new ActionOverride(OverrideAttachFileAction.class.getName(), "pages", "attachfile"),
            new ActionOverride(OverrideRemoveAttachmentAction.class.getName(), "json", "removeattachment")
    ));

    public void afterPropertiesSet() {
    }

    @Override
    public void startup() {
        // A failure to install the loader, even an Error, is only logged, and the overrides below
        // are still applied.
        try {
            /* First, install the SRL. */
            resourceLoaderInstaller.installVelocityResourceLoaderUsingThreadLocal();
            logger.debug("Done setting up Lockpoint-specific SRL");
        } catch (Throwable e) {
            logger.error("Couldn't set up SRL", e);
        }

        /* Next, put our XWork overrides in place */
        for (final XworkOverride currentOverride : this.overrides) {
            currentOverride.apply();
        }
        logger.debug("Rebuilding runtime configuration after startup");
        // The configuration is rebuilt once after the whole loop, not after each override.
        XworkOverride.rebuildRuntimeConfiguration();
    }

    @Override
    public void shutdown() {
        for (final XworkOverride currentOverride : overrides)
            currentOverride.remove();

        // Clearing the field after destroyBean keeps a repeated shutdown from destroying the same
        // bean twice.
        if (this.removeAttachmentVersionInterceptor != null) {
            beanFactory.destroyBean(removeAttachmentVersionInterceptor);
            removeAttachmentVersionInterceptor = null;
        }

        resourceLoaderInstaller.removeVelocityResourceLoaderUsingThreadLocal();

        logger.debug("Rebuilding runtime configuration after shutdown");
        XworkOverride.rebuildRuntimeConfiguration();
    }

    @Override
    public void destroy() {
    }

}
