/*
 * Serves as an XWork configuration provider whose loadPackages step rewrites packages that already
 * exist, using a StrutsPackageManager. It appends a velocity interceptor to two stacks of the
 * "default" package and swaps the action class of four actions. It appends a remove-version
 * interceptor to two actions, and finally rebuilds "pages" with "default" as its only parent. init
 * must run before loadPackages, because init creates the package manager from the configuration.
 * Both interceptors are created lazily through the Spring bean factory, reused across loads, and
 * destroyed in destroy.
 */
package com.normevio.lockpoint.struts;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.normevio.lockpoint.actions.OverrideAttachFileAction;
import com.normevio.lockpoint.actions.OverrideRemoveAttachmentAction;
import com.normevio.lockpoint.actions.OverrideViewPageAttachmentsAction;
import com.normevio.lockpoint.struts.interceptors.LockpointVelocityInterceptor;
import com.normevio.lockpoint.struts.interceptors.StrutsRemoveAttachmentVersionInterceptor;
import com.opensymphony.xwork2.config.Configuration;
import com.opensymphony.xwork2.config.ConfigurationProvider;
import com.opensymphony.xwork2.config.PackageProvider;
import com.opensymphony.xwork2.config.entities.InterceptorMapping;
import com.opensymphony.xwork2.inject.ContainerBuilder;
import com.opensymphony.xwork2.util.location.LocatableProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;

public class StrutsLockpointConfigurationProvider implements ConfigurationProvider, PackageProvider {

    private static final Logger logger = LoggerFactory.getLogger(StrutsLockpointConfigurationProvider.class);

    /**
     * Replaced on every init call, so the original-package record it keeps belongs to the
     * configuration passed most recently.
     */
    private StrutsPackageManager packageManager;
    private final AutowireCapableBeanFactory beanFactory;

    /**
     * Null until the first loadPackages call, and null again after destroy; otherwise the same
     * instance is reused on every load.
     */
    private LockpointVelocityInterceptor velocityInterceptor;
    private StrutsRemoveAttachmentVersionInterceptor removeVersionInterceptor;
    private Configuration configuration;
    private final Plugin plugin;

    public StrutsLockpointConfigurationProvider(AutowireCapableBeanFactory autowireCapableBeanFactory,
                                                PluginAccessor pluginAccessor) {
        // Looked up by plugin key and handed to the package manager, which wraps the overridden
        // actions with it.
        plugin = pluginAccessor.getPlugin("com.obrono.plugins.lockpoint");
        beanFactory = autowireCapableBeanFactory;
        velocityInterceptor = null;
        removeVersionInterceptor = null;
    }

    public void init(Configuration configuration) {
        this.configuration = configuration;
        // Any record of earlier changes held by a previous package manager is dropped here.
        packageManager = new StrutsPackageManager(plugin, configuration);
    }

    /**
     * Returning false means this provider never asks for a reload on its own.
     */
    public boolean needsReload() {
        return false;
    }

    /**
     * Adds nothing to the container; all changes happen in loadPackages.
     */
    public void register(ContainerBuilder containerBuilder, LocatableProperties props) {

    }

    public void loadPackages() {
        try {

            if (velocityInterceptor == null) {
                logger.debug("Creating LVI");
                velocityInterceptor = beanFactory.createBean(LockpointVelocityInterceptor.class);
            }

            // The name matters: overrideActionClass skips an action that already lists an
            // interceptor named "lockpointVelocityInterceptor", so renaming this mapping would
            // break that check.
            final InterceptorMapping velocityInterceptorMapping = new InterceptorMapping("lockpointVelocityInterceptor", velocityInterceptor);
            //Add the interceptor to the defaultStack and validatingStack of the default package
            packageManager.insertGlobalInterceptor("default", "defaultStack", velocityInterceptorMapping);
            packageManager.insertGlobalInterceptor("default", "validatingStack", velocityInterceptorMapping);

            // overrideActionClass throws IllegalArgumentException when the action is missing. The
            // catch below logs it, and every later step of this method is skipped.
            packageManager.overrideActionClass("pages","viewpageattachments",OverrideViewPageAttachmentsAction.class.getName(), velocityInterceptorMapping);
            packageManager.overrideActionClass("pages", "doattachfile", OverrideViewPageAttachmentsAction.class.getName(), velocityInterceptorMapping);

            packageManager.overrideActionClass("pages", "attachfile", OverrideAttachFileAction.class.getName(), velocityInterceptorMapping);
            packageManager.overrideActionClass("json", "removeattachment", OverrideRemoveAttachmentAction.class.getName(), velocityInterceptorMapping);


            if (removeVersionInterceptor == null) {
                logger.debug("Creating RVI");
                removeVersionInterceptor = beanFactory.createBean(StrutsRemoveAttachmentVersionInterceptor.class);
            }

            // One mapping is shared by both remove-version actions, so both refer to the same
            // interceptor instance.
            final InterceptorMapping removeversionInterceptorMapping =  new InterceptorMapping("lockpointRemoveVersionInterceptor", removeVersionInterceptor);

            //Remove version actions in the json and pages namespaces
            packageManager.overrideActionInterceptor("json","removeattachmentversion", removeversionInterceptorMapping);
            packageManager.overrideActionInterceptor("pages","removeattachmentversion", removeversionInterceptorMapping);

            // Runs last, so the rebuilt "pages" package keeps the action overrides made above. The
            // "default" config is read here, after its stacks were extended, so the parent passed
            // in already contains the added velocity interceptor.
            packageManager.replaceParents(
                    "pages",
                    configuration.getPackageConfig("default")
            );

        } catch (Throwable e) {
            // Catching Throwable stops a failure from propagating out of package loading; changes
            // made before the failure stay in place.
            logger.error("Could not configure packages", e);
        }

    }

    /**
     * Destroys the interceptors in reverse order of creation and nulls the fields, so a later
     * loadPackages creates new ones. Package changes are left as they are.
     */
    public void destroy() {
        try {
            if (removeVersionInterceptor != null) {
                logger.debug("Destroying RVI");
                beanFactory.destroyBean(removeVersionInterceptor);
                removeVersionInterceptor = null;
            }
            if (velocityInterceptor != null) {
                logger.debug("Destroying LVI");
                beanFactory.destroyBean(velocityInterceptor);
                velocityInterceptor = null;
            }

        } catch (Throwable e) {
            logger.error("Error removing beans", e);
        }
    }

}
