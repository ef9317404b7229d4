/*
 * Null-tolerant string helpers: split treats null as no tokens, "blank" means null or only
 * whitespace, and "empty" means null or length zero.
 */
package com.normevio.lockpoint;

public final class StringUtils {
    public static String[] split(String input, char delimiter) {
        String pattern = "" + delimiter;

        // Gracefully handle null string arguments
        if (input == null) {
            return new String[0];
        }

        // Strip leading delimiter
        while (input.startsWith(pattern)) {
            // Removes every leading delimiter, e.g. with ',' the input ",,a,b" becomes "a,b".
            input = input.substring(1);
        }

        // Strip trailing delimiter
        if (input.endsWith(pattern)) {
            input = input.substring(0, input.length() - 1);
        }

        return input.split(pattern);
    }

    public static boolean isBlank(String str) {
        if (str == null) {
            return true;
        }
        for (int i = 0; i < str.length(); ++i) {
            if (!Character.isWhitespace(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }

    public static boolean isEmpty(String str) {
        if (str == null) {
            return true;
        }
        return str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }


    public static String trimOrNull(String str) {
        if (str != null) {
            // String.trim strips only characters up to U+0020 from both ends.
            return str.trim();
        } else {
            return null;
        }
    }
}
