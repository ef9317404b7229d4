/*
 * Before an action runs, and only once the plugin's final init has happened, makes sure the string
 * resource loader is installed in the Velocity engine held by the Struts VelocityManager. For
 * actions with a Velocity result, it also installs the loader in the engine from the delegator.
 * Whenever either install happens, it applies the stored replacements through the remapper. The
 * velocity manager is looked up first by its class and then by its interface, and the two static
 * helpers dispatch on whichever type was found. The velocityEngineInstalled flag records that an
 * install took place, so that destroy later removes the thread-local loader.
 */
package com.normevio.lockpoint.struts.interceptors;

import com.normevio.confluencedelegator.api.StringResourceLoaderInstaller;
import com.normevio.confluencedelegator.api.VelocityDelegator;
import com.normevio.lockpoint.lifecycle.PluginState;
import com.normevio.lockpoint.velocity.ReplacementRepo;
import com.normevio.lockpoint.velocity.srl.StringResourceLoaderRemapper;
import com.opensymphony.xwork2.ActionContext;
import com.opensymphony.xwork2.ActionInvocation;
import com.opensymphony.xwork2.config.entities.ResultConfig;

import java.util.Map;

import javax.inject.Inject;
import javax.servlet.ServletContext;

import org.apache.struts2.ServletActionContext;
import org.apache.struts2.views.velocity.VelocityManager;
import org.apache.struts2.views.velocity.VelocityManagerInterface;
import org.apache.velocity.app.VelocityEngine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LockpointVelocityInterceptor extends SafeAroundInteceptor {
    private static final Logger log = LoggerFactory.getLogger(LockpointVelocityInterceptor.class);
    private final StringResourceLoaderInstaller srlInstaller;
    private final StringResourceLoaderRemapper srlRemapper;
    private final VelocityDelegator velocityDelegator;
    private final ReplacementRepo replacementRepo;
    private final PluginState pluginState;
    /**
     * Set to true only in before, after at least one loader was installed; destroy reads it to
     * decide whether there is anything to remove.
     */
    private boolean velocityEngineInstalled;

    @Inject
    public LockpointVelocityInterceptor(
            StringResourceLoaderInstaller srlInstaller,
            StringResourceLoaderRemapper srlRemapper,
            VelocityDelegator velocityDelegator,
            ReplacementRepo replacementRepo, PluginState pluginState) {
        this.srlInstaller = srlInstaller;
        this.srlRemapper = srlRemapper;
        this.velocityDelegator = velocityDelegator;
        this.replacementRepo = replacementRepo;
        this.pluginState = pluginState;
        this.velocityEngineInstalled = false;
    }

    @Override
    public void init() {

    }

    /**
     * Prefers the VelocityManager instance and asks for the VelocityManagerInterface instance only
     * when the first lookup gives null; the second result is returned as is, even if it is null
     * too.
     */
    private static Object findVelocityManager(ActionInvocation invocation){
        ActionContext invocationContext = invocation.getInvocationContext();

        Object result = invocationContext.getInstance(VelocityManager.class);

        if (result != null) {
            return result;
        }

        result = invocationContext.getInstance(VelocityManagerInterface.class);

        return result;
    }

    /**
     * Dispatches on the runtime type because the lookup can yield either the class or the
     * interface; any other type raises IllegalArgumentException.
     */
    private static VelocityEngine getVelocityEngine2(Object velocityManager){
        if (velocityManager instanceof VelocityManager) {
            VelocityManager vm = (VelocityManager)velocityManager;

            return vm.getVelocityEngine();
        } else
            if (velocityManager instanceof VelocityManagerInterface) {
                VelocityManagerInterface vmi = (VelocityManagerInterface)velocityManager;

                return vmi.getVelocityEngine();
            } else {
                throw new IllegalArgumentException("Unexpected class for VelocityManager: " + velocityManager.getClass());
            }
    }

    /**
     * Same dispatch as getVelocityEngine2, handing the servlet context to whichever init applies.
     */
    private static void initVelocityManager(Object velocityManager, final ServletContext context){
        if (velocityManager instanceof VelocityManager) {
            VelocityManager vm = (VelocityManager)velocityManager;

            vm.init(context);
        } else
            if (velocityManager instanceof VelocityManagerInterface) {
                VelocityManagerInterface vmi = (VelocityManagerInterface)velocityManager;

                vmi.init(context);
            } else {
                throw new IllegalArgumentException("Unexpected class for VelocityManager: " + velocityManager.getClass());
            }
    }

    @Override
    public void before(ActionInvocation invocation) {
        // Until final init, nothing is touched: no manager init, no loader install, no
        // replacements.
        if (!pluginState.getFinalInitPerformed()) {
            return;
        }
        Object velocityManager = findVelocityManager(invocation);
        VelocityEngine velocityEngine = getVelocityEngine2(velocityManager);

        // A null engine means the manager has not been initialized yet; init is what creates the
        // engine.
        if (velocityEngine == null) {
            log.debug("Setting up Velocity context");

            initVelocityManager(velocityManager, ServletActionContext.getServletContext());

        }

        boolean needApplyReplacements = false;

        // Read again because the init above may have just created the engine.
        velocityEngine = getVelocityEngine2(velocityManager);

        if (velocityEngine == null) {
            log.warn("No VelocityEngine found - could not install SRL");
        } else
            if (!srlInstaller.isInstalled(velocityEngine)) {
                srlInstaller.installVelocityResourceLoader(velocityEngine);
                needApplyReplacements = true;
            }


        if (LockpointVelocityInterceptor.hasVelocityResult(invocation)) {
            velocityEngine = velocityDelegator.getVelocityEngine();

            // Because of short-circuit evaluation, installVelocityResourceLoaderUsingThreadLocal
            // runs only when the delegator's engine lacks the loader, and installing proceeds only
            // if that call returns true.
            if (!srlInstaller.isInstalled(velocityEngine)
                    && srlInstaller.installVelocityResourceLoaderUsingThreadLocal()) {
                srlInstaller.installVelocityResourceLoader(velocityEngine);
                needApplyReplacements = true;
            }
        }

        // Replacements are applied once per call in which at least one engine received a loader;
        // if both already had one, nothing is reapplied.
        if (needApplyReplacements) {
            this.velocityEngineInstalled = true;
            this.replacementRepo.applyReplacementsToVelocity(srlRemapper);
        }
    }

    /**
     * True when any configured result's class name contains "Velocity", for example a class name
     * ending in VelocityResult; the raw Map type is why the entry and value need casts.
     */
    private static boolean hasVelocityResult(ActionInvocation invocation){
        Map resultConfigMap = invocation.getProxy().getConfig().getResults();

        return resultConfigMap.entrySet().stream().anyMatch(e -> ((ResultConfig)((Map.Entry)e).getValue()).getClassName().contains("Velocity"));
    }

    /**
     * Removes the thread-local loader only if this instance installed a loader at some point.
     */
    public void destroy() {
        if (this.velocityEngineInstalled) {
            this.srlInstaller.removeVelocityResourceLoaderUsingThreadLocal();
        }
    }
}
