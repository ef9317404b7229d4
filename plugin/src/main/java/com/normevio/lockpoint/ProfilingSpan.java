/*
 * Timing scope for try-with-resources. close is redeclared without a checked exception, so callers
 * need no catch.
 */
package com.normevio.lockpoint;

public interface ProfilingSpan extends AutoCloseable {

    @Override
    void close();

    String getLabel();

    Long getElapsed();

    void addChildTime(final long value);

    long getChildTime();

    ProfileReporter getReporter();

} // interface ProfilingSpan
