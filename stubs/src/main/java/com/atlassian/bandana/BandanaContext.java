/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.bandana;

/** Where Bandana values are kept; a context may fall back on a wider one. */
public interface BandanaContext {
    /** The wider context, or null for the widest. */
    BandanaContext getParentContext();
}
