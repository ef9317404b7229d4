/*
 * Holds the artifact version string and build timestamp, both set once in a static initializer;
 * only the version is exposed, through getVersion.
 */
package com.normevio.lockpoint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Hold version info (artifact version and build date/time)
 *
 */
public final class VersionInfo
{
    private static String version;
    private static String buildTimestamp;
    static
    {
        version = "3.0.7";
        buildTimestamp = "20240215170336";

        // Major and minor parts are required: for "3.0.7" the tokens are "3", "0", "7", but a
        // version with fewer than two dot-separated parts would throw here and fail class
        // initialization.
        StringTokenizer versionTokenizer = new StringTokenizer(version, ".");
        String majorVersion = versionTokenizer.nextToken();
        String minorVersion = versionTokenizer.nextToken();
        try
        {
            String bugfixVersion = versionTokenizer.nextToken();
        }
        catch (NoSuchElementException e)
        {
            /* ignore */
        }

        Date buildDate;
        try
        {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            buildDate = dateFormat.parse(buildTimestamp);
        }
        catch (ParseException pe)
        {
            // An unparseable timestamp falls back to the latest representable date instead of
            // throwing.
            buildDate = new Date(Long.MAX_VALUE);
        }
    }

    public static String getVersion() { return version; }
}
