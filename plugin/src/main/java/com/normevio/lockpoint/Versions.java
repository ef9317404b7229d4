package com.normevio.lockpoint;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Versions {

    /**
     * Major and minor are required. The patch and the dot before it are optional, so "1.2" gives
     * patch 0. Only the start is anchored, so "7.13.0-rc1" reads as 7.13.0.
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("^(\\d+)\\.(\\d+)\\.?(\\d+)?");

    public static class Version {

        private final int major;
        private final int minor;
        private final int patch;
        private final String text;

        /**
         * Throws IllegalArgumentException when the text does not start with digits, a dot and
         * digits, as in "v1.2". A null text throws NullPointerException.
         */
        public Version(final String text) {
            this.text = text;
            Matcher matcher;
            if ((matcher = VERSION_PATTERN.matcher(text)).find()) {
                this.major = parseGroup(matcher, 1, 0);
                this.minor = parseGroup(matcher, 2, 0);
                this.patch = parseGroup(matcher, 3, 0);
            } else {
                throw new IllegalArgumentException(
                    "The dotted version string is not in the expected format: \"" + text + "\""
                );
            }
        }

        /**
         * A group that did not match yields 0. Digits beyond the int range throw
         * NumberFormatException.
         */
        private static int parseGroup(final Matcher matcher, final int group, final int defValue) {
            if (matcher.group(group) != null) {
                return Integer.parseInt(matcher.group(group));
            } else {
                return 0;
            }
        }

        /**
         * Compares major, then minor, then patch. For example, 7.13.0 is at least 7.2.5 because 13
         * is greater than 2.
         */
        public final boolean isAtLeast(final Version than) {
            if (this.equals(than)) {
                return true;
            } else {
                if (this.major < than.major) {
                    return false;
                } else if (this.major == than.major) {
                    if (this.minor < than.minor) {
                        return false;
                    } else if (this.minor == than.minor) {
                        if (this.patch < than.patch) {
                            return false;
                        }
                    }
                }
            }
            return true;
        }

        /**
         * Strict order on the same fields, so for any two versions this is the negation of
         * isAtLeast.
         */
        public final boolean isBefore(final Version than) {
            if (this.major < than.major) {
                return true;
            } else if (this.major == than.major) {
                if (this.minor < than.minor) {
                    return true;
                } else if (this.minor == than.minor) {
                    if (this.patch < than.patch) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Compares only the numbers, not the text, so "7.13" and "7.13.0" are equal.
         */
        @Override
        public boolean equals(final Object obj) {
            if (this == obj)
                return true;
            if (obj == null || getClass() != obj.getClass())
                return false;
            final Version other = (Version) obj;
            if (this.patch != other.patch)
                return false;
            if (this.major != other.major)
                return false;
            if (this.minor != other.minor)
                return false;
            return true;
        }

        @Override
        public int hashCode() {
            int result;
            result = major;
            result = 31 * result + minor;
            result = 31 * result + patch;
            return result;
        }

        /**
         * Returns the text as given, including any suffix the pattern skipped.
         */
        @Override
        public String toString() { return this.text; }

    } // class Version

    /**
     * Parses a dotted decimal version string into a Version instance.
     *
     * @param str the dotted decimal version string to parse
     * @return a created Version instance
     */
    public static Version parse(final String str) {
        return new Version(str);
    }

    /**
     * Checks whether one dotted decimal version string is at least as high as another.
     *
     * @param version the dotted decimal version string to check
     * @param threshold check whether the version is at least this version
     * @return true if version is at least as high as threshold in a numeric dotted decimal comparison.
     */
    public static boolean isVersionAtLeast(String version, String threshold){
        // Throws IllegalArgumentException if either string fails to parse.
        return parse(version).isAtLeast(parse(threshold));
    }

} // final class Versions
