package com.normevio.lockpoint.services;

import com.atlassian.confluence.util.velocity.VelocityUtils;

import org.apache.velocity.app.VelocityEngine;
import org.springframework.stereotype.Component;

/**
 * Provides access to the Confluence {@link VelocityEngine}.
 */
@Component
public class LockpointVelocityService {
    /**
     * @return the Confluence Velocity engine, or null if it could not be obtained
     */
    public VelocityEngine getThreadLocalVelocityEngine() {
        // Any failure while getting the engine is swallowed and reported as null, so every caller
        // has to handle a null engine.
        try {

            return VelocityUtils.getVelocityEngine();
        } catch (Exception e) {
            return null;
        }
    }
}
