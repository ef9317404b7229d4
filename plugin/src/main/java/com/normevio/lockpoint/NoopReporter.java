package com.normevio.lockpoint;

import java.util.List;

/**
 * A reporter that drops what it is given.
 */
public final class NoopReporter implements ProfileReporter {

    public static final NoopReporter INSTANCE = new NoopReporter();

    @Override
    public void report(final List<ProfileEntry> entries) {
    }
}
