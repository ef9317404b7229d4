package com.normevio.lockpoint;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses dotted versions and compares them
 */
public final class VersionUtils
{
    /**
     * Anchored only at the start, so trailing text is ignored. For example, "7.13.2-beta" gives
     * 7.13.2 and "8.0" gives 8.0.0, while "8" fails to match.
     */
    static final Pattern VERSION_PATTERN = Pattern.compile("^(\\d+)\\.(\\d+)\\.?(\\d+)?");

    public static class DottedVersion {
        private final int major;
        private final int minor;
        private final int patch;
        private final String source;

        public DottedVersion(String source) {
            this.source = source;
            Matcher m = VERSION_PATTERN.matcher(source);
            if (m.find()) {
                this.major = parseGroup(m,1,0);
                this.minor = parseGroup(m,2,0);
                this.patch = parseGroup(m, 3, 0);
            } else {
                throw new IllegalArgumentException("The dotted version string is not in the expected format: \"" + source + "\"");
            }
        }

        private static int parseGroup(Matcher m, int g, int d) {
            if (m.group(g) != null) {
                // Parsed as decimal, so a leading 0 is ignored: "1.010" gives minor 10, and "1.08"
                // gives minor 8.
                return Integer.parseInt(m.group(g), 10);
            } else {
                return 0;
            }
        }

        /**
         * Compare the two dotted versions and return true if this version is equal to or higher than
         * the one passed as the minimum parameter
         */
        public final boolean isAtLeast(DottedVersion minimum) {
            // Equal versions satisfy the minimum
            if (this.equals(minimum)) return true;

            // First check the major version
            if (this.major < minimum.major) return false;
            // The patch is compared only when major and minor are equal. For example, 7.13.0 meets
            // a 7.12.5 minimum, but 7.12.0 does not.
            if (this.major == minimum.major) {
                // Check the minor version
                if (this.minor < minimum.minor) return false;
                if (this.minor == minimum.minor) {
                    // Check the patch version
                    if (this.patch < minimum.patch) return false;
                }
            }

            // If we translated through all of the major/minor/patch stuff then we are above requirement
            return true;
        }

        /**
         * Strict comparison that is always the opposite of isAtLeast. For example, 7.12 is less
         * than 7.12.1, but 7.12.1 is not less than 7.12.1.
         */
        public final boolean isLessThan(DottedVersion minimum) {
            // Is the major version less?
            if (this.major < minimum.major) return true;
            if (this.major == minimum.major) {
                // Is the minor version less?
                if (this.minor < minimum.minor) return true;
                if (this.minor == minimum.minor) {
                    // Is the patch version less?
                    if (this.patch < minimum.patch) return true;
                }
            }

            // In this case we translated through all the major/minor/patch comparisons and didn't find this to be
            // less than minimum
            return false;
        }

        /**
         * Only the numbers are compared, not the source text, so "7.1" equals "7.1.0".
         */
        @Override
        public boolean equals(Object o)
        {
            if ( this == o )
            {
                return true;
            }
            if ( o == null || getClass() != o.getClass() )
            {
                return false;
            }
            DottedVersion that = (DottedVersion) o;

            if ( patch != that.patch )
            {
                return false;
            }
            if ( major != that.major )
            {
                return false;
            }
            if ( minor != that.minor )
            {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode()
        {
            int result = major;
            result = 31 * result + minor;
            result = 31 * result + patch;
            return result;
        }

        /**
         * Returns the original text, including any trailing part ignored by the pattern.
         */
        @Override
        public String toString() {
            return this.source;
        }
    }



    /**
     * Accept a version string and parse it for the major, minor, and patch integers.
     */
    public static DottedVersion parse(String version) {
        // Throws IllegalArgumentException when the text does not start with "major.minor".
        return new DottedVersion(version);
    }

    /**
     * Test a current dotted version against a minimum
     */
    public static boolean isAtLeast(String current, String minimum) {
        return parse(current).isAtLeast(parse(minimum));
    }

}
