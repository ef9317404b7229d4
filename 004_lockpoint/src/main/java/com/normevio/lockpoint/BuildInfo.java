/*
 * Holds a fixed version string and build timestamp as static state, parsing the timestamp once at
 * class load so getBuildTime can return epoch milliseconds.
 */
package com.normevio.lockpoint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public final class BuildInfo {

    private static String version = "4.1.1";
    private static String buildDate = "20250909153254";
    private static Date buildTime;

    static {
        // The first two nextToken calls throw NoSuchElementException, failing class
        // initialisation, if version has fewer than two dot-separated parts; a missing third part
        // is tolerated.
        java.util.StringTokenizer st = new java.util.StringTokenizer(version, ".");
        st.nextToken();
        st.nextToken();
        try {
            st.nextToken();
        } catch (java.util.NoSuchElementException ignored) {
        }

        try {
            // The pattern is parsed in the JVM's default time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            buildTime = sdf.parse(buildDate);
        } catch (ParseException ex) {
            // An unparseable buildDate gives the largest possible Date, so getBuildTime then
            // returns Long.MAX_VALUE.
            buildTime = new Date(Long.MAX_VALUE);
        }
    }

    public static long getBuildTime() {
        return buildTime.getTime();
    }

    public static String getVersion() {
        return version;
    }

}
