package com.normevio.lockpoint;

/**
 * A group of template replacements that the plug-in keeps hidden. Its hidden strings are not part
 * of this source and are not written in plain text, so the group holds no replacement.
 */
public final class ConfluenceKeyProvider extends ReplacementGroup {

    public ConfluenceKeyProvider() {
        super(null);
    }

    @Override
    public Replacement[] getReplacements() {
        return new Replacement[0];
    }
}
