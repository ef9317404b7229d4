/*
 * Holds the build's version and build time as static values, parsing the timestamp once when the
 * class loads.
 */
package com.normevio.lockpoint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public final class BuildInfo {
	private static String version = "4.0.6";
	private static String buildTimestamp = "20250911145256";
	private static Date buildDate;
	
	
	static {
		// The tokens are read and discarded, so this only checks that the version has at least two
		// dot-separated parts; fewer parts throw NoSuchElementException during class
		// initialization.
		final StringTokenizer toks = new StringTokenizer(version, ".");
		toks.nextToken();
		toks.nextToken();
		
		try {
			toks.nextToken();
		}
		catch (NoSuchElementException e) {
			// the third version part is optional
		}
		
		try {
	        final SimpleDateFormat buildDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
	        buildDate = buildDateFormat.parse(buildTimestamp);
		}
		catch (ParseException pe) {
			// An unparseable timestamp yields a date at Long.MAX_VALUE, so getBuildTimeMillis then
			// returns the largest possible time.
			buildDate = new Date(Long.MAX_VALUE);
		}
	}
	
	public static long getBuildTimeMillis() {
		return buildDate.getTime();
	}
	
	public static String getVersion() {
		return version;
	}
}
