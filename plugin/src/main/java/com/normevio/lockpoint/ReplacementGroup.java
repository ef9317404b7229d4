package com.normevio.lockpoint;

import java.util.Arrays;
import java.util.List;

/**
 * A named group of Replacements, under the encoded key that its changes are filed by.
 */
public abstract class ReplacementGroup {

    private final String keyString;

    protected ReplacementGroup(String keyString) {
        this.keyString = keyString;
    }

    public abstract Replacement[] getReplacements();

    public String getKeyString() {
        return keyString;
    }

    /**
     * Every replacement of the group; which substitution fits the running build is decided where
     * it is applied.
     */
    public List<Replacement> getApplicableReplacements() {
        return Arrays.asList(getReplacements());
    }
}
