/*
 * Exposes the version string through a static getter, and at class load checks the version's
 * dot-separated parts and tries to parse the build timestamp.
 */
package com.normevio.lockpoint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

//
// Holds the version string and build timestamp of lockpoint.
//

public final class BuildInfo {
    private static String version       = "3.0.4";
    private static String buildTimestamp       = "20231113150552";

    public BuildInfo() {

    }

    static {
        // At least two dot-separated parts are required; fewer makes nextToken throw, so the class
        // fails to initialize.
        StringTokenizer tokens = new StringTokenizer(version, ".");

        // major
        tokens.nextToken();

        // minor
        tokens.nextToken();

        // patch (optional)
        try {
            tokens.nextToken();
        }
        catch (NoSuchElementException e) {
        }

        // Expects fourteen digits, year through second; a parse failure is caught and does not
        // stop class loading.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        try {
            format.parse(buildTimestamp);
        } catch (ParseException e) {
            new Date(Long.MAX_VALUE);
        }
    };

    public static String getVersion() {
        return version;
    }
}
