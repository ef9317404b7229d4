package com.normevio.lockpoint.framework;

/**
 * One implementation is picked per Confluence version; shutdown is meant to undo what startup did.
 */
public interface FrameworkManager {
    /**
     * Applies any framework-specific configuration changes needed by Lockpoint.
     */
    void startup();

    /**
     * Reverse any configuration changes previously made by startup.
     */
    void shutdown();
}
