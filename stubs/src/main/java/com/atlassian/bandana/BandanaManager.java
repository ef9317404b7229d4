/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.bandana;

/** Keeps values by context and key. */
public interface BandanaManager {
    void setValue(BandanaContext context, String key, Object value);

    /** Looks in the context and then in its wider contexts. */
    Object getValue(BandanaContext context, String key);

    /** With lookUp, a key missing in the context is looked for in its wider contexts. */
    Object getValue(BandanaContext context, String key, boolean lookUp);

    void removeValue(BandanaContext context, String key);

    Iterable<String> getKeys(BandanaContext context);
}
