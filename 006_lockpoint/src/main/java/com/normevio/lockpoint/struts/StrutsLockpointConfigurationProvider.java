/*
 * A Struts configuration and package provider that rewrites several attachment-related actions
 * when the configuration manager asks it to load packages. init must run before loadPackages,
 * because it stores the Configuration and creates a fresh StrutsPackageManager over it.
 * loadPackages does the following through that manager: redirects four actions to override
 * classes; below Confluence 9.0.0, appends a velocity interceptor to two default-package stacks;
 * appends a removal interceptor to two removeattachmentversion actions; and finally rebuilds the
 * pages package with the default package as its parent. Interceptors are created lazily and reused
 * across loads until destroy releases them. Failures in loadPackages and destroy are logged, not
 * thrown.
 */
package com.normevio.lockpoint.struts;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.normevio.lockpoint.actions.OverrideAttachFileAction;
import com.normevio.lockpoint.actions.OverrideRemoveAttachmentAction;
import com.normevio.lockpoint.actions.OverrideViewPageAttachmentsAction;
import com.normevio.lockpoint.struts.interceptors.LockpointVelocityInterceptor;
import com.normevio.lockpoint.struts.interceptors.StrutsRemoveAttachmentVersionInterceptor;
import com.normevio.lockpoint.util.ConfluenceVersionTester;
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
 * Creates the Lockpoint interceptors and action overrides and installs them into the struts configuration.
 */
public class StrutsLockpointConfigurationProvider implements ConfigurationProvider, PackageProvider
{
    /**
     * The interceptor fields below start null; loadPackages fills them and destroy clears them.
     */
    private static final Logger                             logger = LoggerFactory.getLogger(StrutsLockpointConfigurationProvider.class);
    private StrutsPackageManager                            packageManager;
    private final AutowireCapableBeanFactory                beanFactory;
    private       LockpointVelocityInterceptor      velocityInterceptor;
    private       StrutsRemoveAttachmentVersionInterceptor removeVersionInterceptor;
    private Configuration configuration;
    private final Plugin                                    plugin;
    private       ConfluenceVersionTester                   versionTester;

    /**
     * @param beanFactory Used to create the interceptor instances
     * @param pluginAccessor Used to look up this plugin
     * @param versionTester Used to install the velocity interceptor only below Confluence 9.0.0
     */
    public StrutsLockpointConfigurationProvider(final AutowireCapableBeanFactory beanFactory, final PluginAccessor pluginAccessor, final ConfluenceVersionTester versionTester)
    {
        // The plugin is looked up by its key and handed to the package manager, which wraps each
        // overridden action in a PluginAwareActionConfig bound to it.
        this.plugin = pluginAccessor.getPlugin("com.obrono.plugins.lockpoint");
        this.beanFactory = beanFactory;
        this.versionTester = versionTester;
        this.velocityInterceptor = null;
        this.removeVersionInterceptor = null;
    }

    @Override
    public void init(final Configuration config)
    {
        this.configuration = config;
        // A new package manager on every init also starts with no recorded package states.
        this.packageManager = new StrutsPackageManager(plugin, config);
    }

    @Override
    public boolean needsReload()
    {
        // Returning false means the configuration manager never asks this provider to reload on
        // its own.
        return false;
    }

    @Override
    public void register(final ContainerBuilder builder, final LocatableProperties props)
    {
        // NOOP
    }

    @Override
    public void loadPackages()
    {
        try
        {
            InterceptorMapping velocityInterceptorMapping = null;
            // On 9.0.0 or later the mapping stays null. In that case no stack is changed and
            // overrideActionClass appends nothing to the overridden actions.
            if (!versionTester.isGreaterOrEqualTo("9.0.0"))
            {
                // The interceptor bean is created only once and reused on later loads, until
                // destroy clears the field.
                if (velocityInterceptor == null)
                {
                    logger.debug("Creating LVI");
                    velocityInterceptor = beanFactory.createBean(LockpointVelocityInterceptor.class);
                }

                // overrideActionClass looks for this exact mapping name to avoid adding the
                // interceptor to an action twice.
                velocityInterceptorMapping = new InterceptorMapping("lockpointVelocityInterceptor", velocityInterceptor);

                // The mapping is appended to the end of both named stacks in the default package.
                packageManager.insertGlobalInterceptor("default", "defaultStack", velocityInterceptorMapping);
                packageManager.insertGlobalInterceptor("default", "validatingStack", velocityInterceptorMapping);
            }

            // Both viewpageattachments and doattachfile are given the same override class. A
            // missing action throws IllegalArgumentException, which the catch below logs; any
            // remaining steps are then skipped.
            packageManager.overrideActionClass("pages", "viewpageattachments", OverrideViewPageAttachmentsAction.class.getName(), velocityInterceptorMapping);
            packageManager.overrideActionClass("pages", "doattachfile", OverrideViewPageAttachmentsAction.class.getName(), velocityInterceptorMapping);
            packageManager.overrideActionClass("pages", "attachfile", OverrideAttachFileAction.class.getName(), velocityInterceptorMapping);
            packageManager.overrideActionClass("json", "removeattachment", OverrideRemoveAttachmentAction.class.getName(), velocityInterceptorMapping);

            if (removeVersionInterceptor == null)
            {
                logger.debug("Creating RVI");
                removeVersionInterceptor = beanFactory.createBean(StrutsRemoveAttachmentVersionInterceptor.class);
            }

            // A new mapping object is built on each load, but it wraps the same interceptor
            // instance.
            final InterceptorMapping removeVersionInterceptorMapping = new InterceptorMapping("lockpointRemoveVersionInterceptor", removeVersionInterceptor);

            // When one of these actions lists no interceptors of its own, the package manager
            // expands the package default stack first and then appends this mapping.
            packageManager.overrideActionInterceptor("json", "removeattachmentversion", removeVersionInterceptorMapping);
            packageManager.overrideActionInterceptor("pages", "removeattachmentversion", removeVersionInterceptorMapping);

            // The default package is read after the stack insertions above, so pages gets the
            // updated default package as its parent.
            packageManager.replaceParents("pages", configuration.getPackageConfig("default"));
        }
        catch (final Throwable t)
        {
            // Catching Throwable keeps a failed load from propagating to the configuration
            // manager. Any steps already done remain in the configuration.
            logger.error("Could not configure packages", t);
        }
    }

    @Override
    public void destroy()
    {
        // Each interceptor is destroyed through the same bean factory that created it. Its field
        // is then nulled, so a later loadPackages builds a fresh one.
        try
        {
            if (removeVersionInterceptor != null)
            {
                logger.debug("Destroying RVI");
                beanFactory.destroyBean(removeVersionInterceptor);
                removeVersionInterceptor = null;
            }

            if (velocityInterceptor != null)
            {
                logger.debug("Destroying LVI");
                beanFactory.destroyBean(velocityInterceptor);
                velocityInterceptor = null;
            }
        }
        catch (final Throwable t)
        {
            logger.error("Error removing beans", t);
        }
    }

}
