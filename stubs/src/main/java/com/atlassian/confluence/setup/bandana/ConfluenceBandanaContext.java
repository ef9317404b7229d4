/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.setup.bandana;

import com.atlassian.bandana.BandanaContext;
import com.atlassian.confluence.spaces.Space;
import java.util.Objects;

/** The global Bandana context, or the one of a space (by its key), which falls back on the global. */
public class ConfluenceBandanaContext implements BandanaContext {
    public static final ConfluenceBandanaContext GLOBAL_CONTEXT = new ConfluenceBandanaContext();

    private final String spaceKey;

    public ConfluenceBandanaContext() {
        this.spaceKey = null;
    }

    public ConfluenceBandanaContext(Space space) {
        this.spaceKey = space == null ? null : space.getKey();
    }

    @Override
    public BandanaContext getParentContext() {
        return spaceKey == null ? null : new ConfluenceBandanaContext();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ConfluenceBandanaContext && Objects.equals(((ConfluenceBandanaContext) o).spaceKey, spaceKey);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(spaceKey);
    }

    @Override
    public String toString() {
        return spaceKey == null ? "global" : "space " + spaceKey;
    }
}
