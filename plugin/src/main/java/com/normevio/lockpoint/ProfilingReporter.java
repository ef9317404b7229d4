/*
 * Writes a profile table to the SLF4J logger at debug level. The table has a banner and a header,
 * then one row per entry: the name padded to 60 columns, followed by total, internal and child
 * time and the call count. The method is synchronized, so two threads reporting through INSTANCE
 * at once print their rows one table after the other. The strings are formatted even when debug
 * logging is off.
 */
package com.normevio.lockpoint;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProfilingReporter implements ProfileReporter {

    private static final Logger logger = LoggerFactory.getLogger(ProfilingReporter.class);

    public static ProfilingReporter INSTANCE = new ProfilingReporter();

    @Override
    public final synchronized void report(final List<ProfileEntry> entries) {
        logger.debug("PF ==========================================================");
        logger.debug("PF BEGIN PROFILING RESULT");
        logger.debug("PF ==========================================================");
        logger.debug("PF ");
        // The header widths match the row format so the columns line up. %-60s pads names but does
        // not cut them, so a name longer than 60 characters pushes its row's numbers to the right.
        logger.debug(String.format("PF %-60s %10s %10s %10s %6s", "METHOD", "TOTAL", "INTERNAL", "CHILD", "CALLS"));
        logger.debug("PF ----------------------------------------------------------------------------------------------------");
        for(final ProfileEntry entry : entries) {
            logger.debug(String.format(
                    "PF %-60s %10d %10d %10d %6d", entry.getName(), entry.getTotalTime(), entry.getInternalTime(),
                    entry.getChildTime(), entry.getCallCount())
            );
        }
    }

}
