/*
 * Runs before each action it is attached to and makes sure the resource loader handled by
 * srlInstaller is present in the Velocity engine Struts uses. For actions with a Velocity result,
 * it also makes sure the loader is in the thread-local engine. If either install happens during
 * this call, the replacements held in replacementRepo are pushed through srlRemapper; if nothing
 * was installed, they are not reapplied. destroy removes the thread-local installation.
 */
package com.normevio.lockpoint.struts.interceptors;

import com.normevio.lockpoint.velocity.ReplacementRepo;
import com.normevio.lockpoint.velocity.srl.StringResourceLoaderInstaller;
import com.normevio.lockpoint.velocity.srl.StringResourceLoaderRemapper;
import com.opensymphony.xwork2.ActionInvocation;
import com.opensymphony.xwork2.config.entities.ResultConfig;

import java.util.Map;

import javax.inject.Inject;

import org.apache.struts2.ServletActionContext;
import org.apache.struts2.views.velocity.VelocityManager;
import org.apache.velocity.app.VelocityEngine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LockpointVelocityInterceptor extends SafeAroundInterceptor
{
    private static final Logger logger = LoggerFactory.getLogger(LockpointVelocityInterceptor.class);
    private final StringResourceLoaderInstaller srlInstaller;
    private final StringResourceLoaderRemapper srlRemapper;
    private final ReplacementRepo replacementRepo;


    @Inject
    public LockpointVelocityInterceptor(final StringResourceLoaderInstaller srlInstaller,
                                        final StringResourceLoaderRemapper srlRemapper,
                                        final ReplacementRepo replacementRepo)
    {
        super();
        this.srlInstaller = srlInstaller;
        this.srlRemapper = srlRemapper;
        this.replacementRepo = replacementRepo;
    }

    public void init()
    {
        // Nothing
    }

    @Override
    public void before(final ActionInvocation invocation)
    {
        // The engine is created lazily, so initialise the VelocityManager with the servlet context
        // when it has none yet.
        final VelocityManager velocityManager = invocation.getInvocationContext().getInstance(VelocityManager.class);
        if (velocityManager.getVelocityEngine() == null) {
            logger.debug("Setting up Velocity context");
            velocityManager.init(ServletActionContext.getServletContext());
        }

        boolean apply = false;
        final VelocityEngine engine = velocityManager.getVelocityEngine();
        // The engine can still be missing after init; the shared engine is then skipped, and only
        // the thread-local path below can set apply.
        if (engine == null) {
            logger.warn("No VelocityEngine found - could not install SRL");
        } else {
            if ( ! srlInstaller.isInstalled(engine)) {
                srlInstaller.installVelocityResourceLoader(engine);
                apply = true;
            }
        }

        if (hasVelocityResult(invocation)) {
            final VelocityEngine threadLocalEngine = srlInstaller.getThreadLocalVelocityEngine();
            if ( ! srlInstaller.isInstalled(threadLocalEngine)) {
                // The loader is installed into the thread-local engine only when the thread-local
                // setup call reports success; otherwise that engine is left as it is.
                if (srlInstaller.installVelocityResourceLoaderUsingThreadLocal()) {
                    srlInstaller.installVelocityResourceLoader(threadLocalEngine);
                    apply = true;
                }
            }
        }

        // Replacements are reapplied only after a fresh install, so a call that finds both engines
        // already prepared does no remapping.
        if (apply) {
            replacementRepo.applyReplacementsToVelocity(srlRemapper);
        }
    }

    private static boolean hasVelocityResult(final ActionInvocation invocation)
    {
        // Scans every configured result of the action and matches a result class name containing
        // "Velocity", such as a class ending in VelocityResult.
        final Map<String, ResultConfig> results = invocation.getProxy().getConfig().getResults();
        return results.entrySet().stream()
                .anyMatch(entry -> entry.getValue().getClassName().contains("Velocity"));
    }

    public void destroy()
    {
        srlInstaller.removeVelocityResourceLoaderUsingThreadLocal();
    }
}
