/*
 * Holds a fixed version and build timestamp and returns the version through getVersion. When the
 * class loads, a static block splits the version on dots and parses the timestamp as
 * yyyyMMddHHmmss. Class initialization fails if the version has fewer than two parts.
 */
package com.normevio.lockpoint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public final class VersionInfo {
   private static String version = "3.0.6";
   private static String buildTimestamp = "20231206195200";

   public static String getVersion() {
      return version;
   }

   // Parses the version parts and the build timestamp; the results are not kept.
   static {
      StringTokenizer tokens;
      (tokens = new StringTokenizer(version, ".")).nextToken();
      tokens.nextToken();

      // A third version part is optional, so its absence is caught and ignored.
      try {
         tokens.nextToken();
      } catch (NoSuchElementException e) {

      }

      try {
         SimpleDateFormat dateFormat;
         (dateFormat = new SimpleDateFormat("yyyyMMddHHmmss")).parse(buildTimestamp);
      } catch (ParseException e) {
         new Date(Long.MAX_VALUE);
      }
   }
}
