/*
 * Source of the current time, so a TimedSpan can be given a clock.
 */
package com.normevio.lockpoint;

public interface Clock {

    long now();

}
