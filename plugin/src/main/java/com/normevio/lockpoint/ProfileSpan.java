/*
 * Times a named section of work: the constructor reads the clock and pushes the span onto
 * Profiler, and close hands it to Profiler.finishSpan. getElapsed measures from construction to
 * the moment of the call, while addChildTime accumulates time that other code reports for nested
 * work.
 */
package com.normevio.lockpoint;

public final class ProfileSpan implements ProfilingSpan {
    private String name;
    private long startTime;
    private long childTime;
    private Clock clock;
    private ProfileReporter reporter;

    public ProfileSpan(String name) {
        // The public constructor always uses the system clock and the no-op reporter.
        this(name, SystemClock.INSTANCE, NoopReporter.INSTANCE);
    }

    private ProfileSpan(String name, SystemClock clock, NoopReporter reporter) {
        this.name = name;
        this.clock = clock;
        this.startTime = clock.now();
        this.childTime = 0L;
        this.reporter  = reporter;
        // The clock has already been read at this point, so the push itself counts toward the
        // elapsed time.
        Profiler.pushSpan(this);
    }

    @Override
    public final void close() {
        Profiler.finishSpan(this);
    }

    @Override
    public final String getLabel() {
        return name;
    }

    @Override
    public final Long getElapsed() {
        // Includes any child time; callers subtract getChildTime for the span's own time.
        return clock.now() - startTime;
    }

    @Override
    public final void addChildTime(long time) {
        this.childTime += time;
    }

    @Override
    public final long getChildTime() {
        return childTime;
    }

    @Override
    public final ProfileReporter getReporter() {
        return reporter;
    }
}
