package com.normevio.lockpoint.model;

/**
 * A timeout in hours as the plug-in's older versions stored it per space.
 */
public class Timeouts {
    private final long normalTimeout;

    public Timeouts(long normalTimeout) {
        this.normalTimeout = normalTimeout;
    }

    public Long getNormalTimeout() {
        return normalTimeout;
    }
}
