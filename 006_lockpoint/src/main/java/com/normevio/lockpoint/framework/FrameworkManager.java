package com.normevio.lockpoint.framework;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * A thin interface over the startup/shutdown of Lockpoint's web-action framework.
 * Implemented by {@code StrutsFrameworkManager} and {@code XworkFrameworkManager}.
 */
public interface FrameworkManager extends DisposableBean, InitializingBean
{
    /**
     * Called when the application is starting up.
     */
    void startup();

    /**
     * Called when the application is shutting down.
     */
    void shutdown();
}
