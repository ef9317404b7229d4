/*
 * Immutable pair of warning and unlock timeouts for one space, both plain longs set only in the
 * constructor.
 */
package com.normevio.lockpoint.activeobjects.models;

import com.atlassian.confluence.spaces.Space;

public class Timeout {
    private Space space;
    private long warningTimeout;
    private long unlockTimeout;

    /**
     * Values are stored without checks, so zero or negative timeouts are kept as given.
     */
    public Timeout(Space space, long warningTimeout, long unlockTimeout) {
        this.space = space;
        this.warningTimeout = warningTimeout;
        this.unlockTimeout = unlockTimeout;
    }

    public Space getSpace() {
        return space;
    }

    public long getWarningTimeout() {
        return warningTimeout;
    }

    public long getUnlockTimeout() {
        return unlockTimeout;
    }
}
