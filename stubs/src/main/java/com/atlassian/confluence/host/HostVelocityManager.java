/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.host;

import com.atlassian.confluence.util.velocity.VelocityUtils;
import javax.servlet.ServletContext;
import org.apache.struts2.views.velocity.VelocityManager;
import org.apache.velocity.app.VelocityEngine;

/** Struts' Velocity manager in the host: its engine is the host's one engine, made on first use. */
public class HostVelocityManager extends VelocityManager {
    @Override
    public VelocityEngine getVelocityEngine() {
        try {
            return VelocityUtils.getVelocityEngine();
        } catch (Exception e) {
            throw new IllegalStateException("The host's Velocity engine could not be made", e);
        }
    }

    /** The host's engine needs no set-up from the servlet context. */
    @Override
    public synchronized void init(ServletContext context) {
    }
}
