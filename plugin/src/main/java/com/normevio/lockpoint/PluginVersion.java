package com.normevio.lockpoint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Version information about this plugin.
 */
public final class PluginVersion {
    private static String version = "3.0.3";
    private static String buildTimestamp = "20231006190821";

    static {
        // walk the major, minor and optional build parts of the version string
        StringTokenizer st = new StringTokenizer(version, ".");
        // If version has fewer than two dot-separated parts, this throws during class
        // initialisation; only the third part is optional.
        st.nextToken();
        st.nextToken();

        try {
            st.nextToken();
        } catch (NoSuchElementException nse) {
        }

        // parse the build timestamp
        try {
            // buildTimestamp must be exactly this 14-digit layout, or the catch branch runs.
            SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
            df.parse(buildTimestamp);
        } catch (ParseException e) {
            new Date(Long.MAX_VALUE);
        }
    }

    public static String getVersion() {
        return version;
    }
}
