/*
 * Opt-in timing, switched on only by the system property com.normevio.lockpoint.profiling being
 * "true". A TimedSpan puts itself on a per-thread stack when created. Closing it calls finishSpan,
 * which adds its elapsed time to the parent span's child time and to a per-thread ProfileEntry for
 * its label. When the stack empties, the entries are sorted, handed to the closing span's
 * reporter, and the map is cleared for the thread's next run.
 */
package com.normevio.lockpoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A utility class for profiling an event.
 *
 */
public final class Profiler {

    /**
     * Read once when the class initialises, and no method here writes it, so setting the property
     * later has no effect.
     */
    private static boolean enabled = "true".equals(System.getProperty("com.normevio.lockpoint.profiling"));
    private static final ThreadLocal<Deque<ProfilingSpan>> spanStack = ThreadLocal.withInitial(LinkedList::new);
    private static ThreadLocal<Map<String, ProfileEntry>> statsByName = ThreadLocal.withInitial(HashMap::new);

    /**
     * Times only while an outer span is open on this thread. Code called outside a profiled run
     * gets NoOpSpan, which costs nothing and never starts a report of its own.
     */
    public static ProfilingSpan startNestedSpan(final String label) {
        if (enabled && hasOpenSpan()) {
            return new TimedSpan(label);
        } else {
            return NoOpSpan.INSTANCE;
        }
    }

    public static ProfilingSpan startSpan(final String label) {
        if (enabled) {
            return new TimedSpan(label);
        } else {
            return NoOpSpan.INSTANCE;
        }
    }

    private static boolean hasOpenSpan() {
        return spanStack.get().size() > 0;
    }

    /**
     * Spans are added at the tail, so peekLast in finishSpan finds the innermost span still open.
     */
    protected static void pushSpan(final ProfilingSpan span) {
        spanStack.get().add(span);
    }

    protected static void finishSpan(final ProfilingSpan span) {
        final long elapsed = span.getElapsed();
        final Deque<ProfilingSpan> localStack =  spanStack.get();
        // Removes this span wherever it sits in the stack, so the entry goes away even if spans
        // close out of order. The last remaining span is then its parent. For example, if an inner
        // span closes after 30 ms, the outer span's child time grows by 30.
        localStack.remove(span);
        ProfilingSpan parent;
        if ((parent = localStack.peekLast()) != null) {
            parent.addChildTime(elapsed);
        }
        final Map<String, ProfileEntry> localStatsByName = statsByName.get();
        final ProfileEntry entry;
        entry = localStatsByName.computeIfAbsent(span.getLabel(), ProfileEntry::new);
        entry.addTime(elapsed);
        // Also records the span's own child time, so the entry's internal time leaves out nested
        // work.
        entry.addChildTime(span.getChildTime());
        entry.incrementCalls(1l);
        // Only the span that empties the stack reports, and it uses its own reporter.
        if (localStack.size() == 0) {
            // The outermost span has finished: report the collected
            // statistics and reset them for this thread
            final List<ProfileEntry> results = new ArrayList<>(localStatsByName.values());
            localStatsByName.clear();
            Collections.sort(results);
            span.getReporter().report(results);
        }
    }

    public static boolean isEnabled() {
        return enabled;
    }

} // class Profiler
