/*
 * Span that Profiler returns when profiling is off, or when a nested span is asked for while no
 * span is open. Its getters return null or 0. It is never pushed, and close does nothing, so
 * Profiler.finishSpan never unboxes its null elapsed time.
 */
package com.normevio.lockpoint;

public final class NoOpSpan implements ProfilingSpan {

    public static NoOpSpan INSTANCE = new NoOpSpan();

    @Override
    public final void close() {
    }

    @Override
    public final String getLabel() { return null; }

    @Override
    public final Long getElapsed() { return null; }

    @Override
    public final void addChildTime(final long value) { /* no-op */ }

    @Override
    public final long getChildTime() { return 0l; }

    @Override
    public final ProfileReporter getReporter() { return null; }

} // final class NoOpSpan
