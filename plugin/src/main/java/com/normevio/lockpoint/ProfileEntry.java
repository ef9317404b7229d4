/*
 * Adds up one label's timings during a single thread's profiling run: total elapsed time, time
 * spent in nested spans, and number of calls. Profiler.finishSpan updates these values, and
 * compareTo puts the entries with the largest totals first before they are reported.
 */
package com.normevio.lockpoint;

public final class ProfileEntry implements Comparable {
    private String name;
    private long totalTime;
    private long childTime;
    private long callCount;

    public ProfileEntry(final String name) {
        super();
        this.name = name;
        this.totalTime = 0l;
        this.childTime = 0l;
        this.callCount = 0l;
    }

    public final String getName() { return this.name; }

    public final long getTotalTime() { return this.totalTime; }

    public final long getChildTime() { return this.childTime; }

    /**
     * Time spent in the span itself, not in nested spans. For example, a total of 120 with 45
     * child time gives 75.
     */
    public final long getInternalTime() { return this.totalTime - this.childTime; }

    public final long getCallCount() { return this.callCount; }

    public final void addTime(final long amount) {
        this.totalTime += amount;
    }

    public final void addChildTime(final long amount) {
        this.childTime += amount;
    }

    public final void incrementCalls(final long inc) {
        this.callCount += 1l;
    }

    /**
     * The difference is other minus this, so larger totals sort first. For example, this 50 and
     * other 80 gives a difference of 30, which returns 1, so this entry goes after the other.
     */
    private int compareTotal(final ProfileEntry other) {
        long diff = other.getTotalTime() - this.getTotalTime();
        if (diff < 0l) {
            return -1;
        } else if (diff > 0l) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public final int compareTo(Object o) {
        final ProfileEntry other = (ProfileEntry) o;
        return this.compareTotal(other);
    }
}
