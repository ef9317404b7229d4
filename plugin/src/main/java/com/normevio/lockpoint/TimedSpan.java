/*
 * Measures time from its creation until getElapsed is called, and puts itself on Profiler's
 * per-thread stack as it is created. close calls Profiler.finishSpan. That reads the elapsed time,
 * and spans closing inside this one add theirs through addChildTime.
 */
package com.normevio.lockpoint;

public final class TimedSpan implements ProfilingSpan {

    private String label;

    private long startTime;
    private long childTime;
    private Clock clock;
    private ProfileReporter reporter;

    public TimedSpan(final String label) {
        this(label, SystemClock.INSTANCE, ProfilingReporter.INSTANCE);
    }

    /**
     * The start time is taken before the push, and pushing in the constructor means every
     * TimedSpan is on the stack as soon as it exists.
     */
    private TimedSpan(final String label, final Clock clock, final ProfileReporter reporter) {
        super();
        this.label = label;
        this.clock = clock;
        this.startTime = clock.now();
        this.childTime = 0l;
        this.reporter = reporter;
        Profiler.pushSpan(this);
    }

    @Override
    public final void close() {
        Profiler.finishSpan(this);
    }

    @Override
    public final String getLabel() { return this.label; }

    /**
     * Worked out on every call rather than fixed at close. finishSpan reads it once, so the
     * recorded value is the time at close.
     */
    @Override
    public final Long getElapsed() { return clock.now() - this.startTime; }

    @Override
    public final void addChildTime(final long value) {
        childTime += value;
    }

    @Override
    public final long getChildTime() { return this.childTime; }

    @Override
    public final ProfileReporter getReporter() { return this.reporter; }

} // class TimedSpan
