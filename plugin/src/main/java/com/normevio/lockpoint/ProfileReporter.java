/*
 * Receives the sorted entries when a thread's outermost profiling span closes.
 */
package com.normevio.lockpoint;

import java.util.List;

public interface ProfileReporter {

    void report(final List<ProfileEntry> entries);

} // interface ProfileReporter
