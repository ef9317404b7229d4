package com.normevio.lockpoint;

/**
 * One set of template changes: the encoded names of the templates it applies to, its ordered
 * substitutions, whether the template is optional, and the Confluence builds it is meant for
 * (0 for no bound). The values are held as given; nothing here decodes them.
 */
public class Replacement {

    public final String[] encodedStrings;
    public final Substitution[] substitutions;
    public final boolean enabled;
    public final int minBuild;
    public final int maxBuild;

    public Replacement(String[] encodedStrings, Substitution[] substitutions, Boolean enabled, int minBuild, int maxBuild) {
        this.encodedStrings = encodedStrings;
        this.substitutions = substitutions;
        this.enabled = Boolean.TRUE.equals(enabled);
        this.minBuild = minBuild;
        this.maxBuild = maxBuild;
    }
}
