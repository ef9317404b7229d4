package com.normevio.lockpoint;

/**
 * One substitution of a Replacement: the encoded pattern and its encoded replacement, the
 * Confluence builds it applies to (0 for no bound) and whether a missing match is expected. The
 * values are held as given; nothing here decodes them.
 */
public class Substitution {

    public final String pattern;
    public final String encodedReplacement;
    public final int minBuild;
    public final int maxBuild;
    public final boolean optional;

    public Substitution(String pattern, String encodedReplacement) {
        this(pattern, encodedReplacement, 0, 0, Boolean.FALSE);
    }

    public Substitution(String pattern, String encodedReplacement, int minBuild, int maxBuild, Boolean optional) {
        this.pattern = pattern;
        this.encodedReplacement = encodedReplacement;
        this.minBuild = minBuild;
        this.maxBuild = maxBuild;
        this.optional = Boolean.TRUE.equals(optional);
    }
}
