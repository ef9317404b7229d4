/*
 * Clock backed by System.currentTimeMillis, so span times are wall-clock milliseconds.
 */
package com.normevio.lockpoint;

public final class SystemClock implements Clock {

    public static final SystemClock INSTANCE = new SystemClock();

    @Override
    public final long now() {
        return System.currentTimeMillis();
    }

} // final class SystemClock
