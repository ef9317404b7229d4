/*
 * Supplies the header name and the product and version values for a User-Agent header.
 */
package com.normevio.lockpoint;

public final class UserAgentConstants {
    public static String getUserAgentHeaderName() { return "User-Agent"; }
    public static String getUserAgentProduct() { return "AtlassianCompanion"; }
    public static String getUserAgentVersion() { return "7.3"; }
}
