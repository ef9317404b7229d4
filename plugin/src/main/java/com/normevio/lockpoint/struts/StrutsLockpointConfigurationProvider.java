/*
 * Acts as an XWork configuration and package provider that edits packages other providers have
 * already loaded, rather than contributing packages of its own. init keeps the Configuration and
 * wraps it in a StrutsPackageManager. loadPackages then creates two interceptors through the bean
 * factory and puts the Velocity interceptor into two stacks of the "default" package. It also
 * swaps the classes of several attachment actions in "pages" and "json", adds the removal
 * interceptor to both removeattachmentversion actions, and reparents "pages" onto "default". init
 * must run before loadPackages, because packageManager is null until then, and destroy releases
 * the interceptor beans created there.
 */
package com.normevio.lockpoint.struts;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.normevio.lockpoint.actions.OverrideAttachFileAction;
import com.normevio.lockpoint.actions.OverridePropertiesAction;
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

/**
 * Our own struts configuration provider: installs the Lockpoint interceptors and replaces
 * the attachment actions with our own implementations (adding a way to record lock information).
 */
public class StrutsLockpointConfigurationProvider implements ConfigurationProvider, PackageProvider
{
    private static final Logger logger = LoggerFactory.getLogger(StrutsLockpointConfigurationProvider.class);

    /**
     * Built in init from the plugin and configuration; null until init has run.
     */
    private StrutsPackageManager packageManager;
    private final AutowireCapableBeanFactory beanFactory;

    private LockpointVelocityInterceptor velocityInterceptor;
    private StrutsRemoveAttachmentVersionInterceptor removeVersionInterceptor;


    private final Plugin plugin;
    private Configuration configuration;


    public StrutsLockpointConfigurationProvider(final AutowireCapableBeanFactory beanFactory, final PluginAccessor pluginAccessor)
    {
        // The plugin is resolved once, at construction, and handed to each package manager created
        // in init.
        this.plugin = pluginAccessor.getPlugin("com.obrono.plugins.lockpoint");
        this.beanFactory = beanFactory;
    }


    @Override
    public void init(final Configuration configuration)
    {
        this.configuration = configuration;
        packageManager = new StrutsPackageManager(this.plugin, this.configuration);
    }

    @Override
    public void loadPackages()
    {
        try {
            // Install the Velocity interceptor and override the attachment actions
            this.velocityInterceptor = beanFactory.createBean(LockpointVelocityInterceptor.class);
            // One mapping object is shared by both stacks and every overridden action, so they all
            // refer to the same interceptor instance.
            final InterceptorMapping interceptorConfig = new InterceptorMapping("lockpointVelocityInterceptor", this.velocityInterceptor);
            packageManager.insertGlobalInterceptor("default", "defaultStack", interceptorConfig);
            packageManager.insertGlobalInterceptor("default", "validatingStack", interceptorConfig);

            // Each override names the package and action to change; the Velocity mapping is passed
            // as well, so the replaced actions keep that interceptor.
            packageManager.overrideActionClass(
                    "pages", "viewpageattachments", OverrideViewPageAttachmentsAction.class.getName(), interceptorConfig);
            packageManager.overrideActionClass(
                    "pages", "doattachfile", OverrideViewPageAttachmentsAction.class.getName(), interceptorConfig);
            packageManager.overrideActionClass(
                    "pages", "attachfile", OverrideAttachFileAction.class.getName(), interceptorConfig);

            packageManager.overrideActionClass(
                    "json", "removeattachment", OverrideRemoveAttachmentAction.class.getName(), interceptorConfig);
            packageManager.overrideActionClass(
                    "pages", "editattachment", OverridePropertiesAction.class.getName(), interceptorConfig);
            packageManager.overrideActionClass(
                    "pages", "doeditattachment", OverridePropertiesAction.class.getName(), interceptorConfig);


            this.removeVersionInterceptor = beanFactory.createBean(StrutsRemoveAttachmentVersionInterceptor.class);
            final InterceptorMapping removeVersionInterceptorConfig = new InterceptorMapping(
                    "lockpointRemoveVersionInterceptor", this.removeVersionInterceptor);
            // The version-removal check is attached in both packages that define an action of this
            // name, so both entry points are guarded.
            packageManager.overrideActionInterceptor("json", "removeattachmentversion", removeVersionInterceptorConfig);
            packageManager.overrideActionInterceptor("pages", "removeattachmentversion", removeVersionInterceptorConfig);

            // Make the pages fragments use the default one as a parent.
            packageManager.replaceParents("pages", configuration.getPackageConfig("default"));

        } catch (final Throwable t) {
            logger.error("Could not configure packages", t);
        }
    }


    @Override
    public boolean needsReload()
    {
        // Returning false means this provider never asks XWork to reload on its own; its changes
        // are applied only when something else triggers a rebuild.
        return false;
    }


    @Override
    public void register(final ContainerBuilder containerBuilder, final LocatableProperties locatableProperties)
    {
        // Don't need to do anything here
    }


    @Override
    public void destroy()
    {
        try {
            // The null checks let destroy run harmlessly when loadPackages never created the
            // beans, or when destroy is called twice; clearing the fields drops the references
            // once each bean is destroyed.
            if (this.removeVersionInterceptor != null) {
                beanFactory.destroyBean(this.removeVersionInterceptor);
                this.removeVersionInterceptor = null;
            }

            if (this.velocityInterceptor != null) {
                beanFactory.destroyBean(this.velocityInterceptor);
                this.velocityInterceptor = null;
            }
        } catch (final Throwable t) {
            logger.error("Error removing beans", t);
        }
    }
}
