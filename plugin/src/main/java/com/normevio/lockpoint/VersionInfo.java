/*
 * Holds the plugin's version string and build timestamp as constants and exposes the version. The
 * static block checks their format when the class loads.
 */
package com.normevio.lockpoint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Version information reading.
 */

public final class VersionInfo
{

    private static String version = "3.0.2";
    private static String buildTimestamp = "20230802191449";

    static
    {
        StringTokenizer t = new StringTokenizer(version, ".");
        // The version needs at least two dot-separated parts, or this throws and class
        // initialization fails; a third part is optional, and its absence is caught below.
        t.nextToken();
        t.nextToken();
        try
        {
            t.nextToken();
        }
        catch (NoSuchElementException ex)
        {
        }
        try
        {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            // The timestamp must fit the fourteen-digit year-to-second pattern; a parse failure is
            // caught instead of failing class loading.
            sdf.parse(buildTimestamp);
        }
        catch (ParseException ex)
        {
            new Date(Long.MAX_VALUE);
        }
    }

    /**
     * The version.
     *
     * @return the version.
     */

    public static String getVersion()
    {

        return version;

    }

}
