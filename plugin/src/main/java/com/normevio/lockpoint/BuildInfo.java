/*
 * Holds the plugin version string and the build time, parsing the yyyyMMddHHmmss timestamp once in
 * the static initializer into a Date that getBuildTimeMillis reports in milliseconds.
 */
package com.normevio.lockpoint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public final class BuildInfo {

    private final static String version;
    private final static String buildTimestamp;

    private static Date buildDate;

    static {
        version = "4.1.0";
        buildTimestamp = "20250821165031"; // yyyyMMddHHmmss

        // The major and minor tokens must exist or nextToken throws NoSuchElementException during
        // class initialization; a missing patch token is tolerated.
        StringTokenizer tokenizer = new StringTokenizer(version, ".");
        String major = tokenizer.nextToken();
        String minor = tokenizer.nextToken();

        try {
            String patch = tokenizer.nextToken();
        } catch (java.util.NoSuchElementException e) {
        }

        try {
            // SimpleDateFormat parses in the JVM default time zone, so the millisecond value
            // depends on that zone.
            SimpleDateFormat formatParse = new SimpleDateFormat("yyyyMMddHHmmss");
            buildDate = formatParse.parse(buildTimestamp);
        } catch (ParseException e) {
            // On a parse failure, getBuildTimeMillis returns Long.MAX_VALUE.
            buildDate = new Date(Long.MAX_VALUE);
        }
    }

    public static long getBuildTimeMillis() { return buildDate.getTime(); }

    public static String getVersion() { return version; }
}
