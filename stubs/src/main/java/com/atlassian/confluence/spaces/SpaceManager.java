/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.spaces;

import java.util.List;

/** The host's spaces. */
public interface SpaceManager {
    List<Space> getAllSpaces();

    /** Null when no space has the key. */
    Space getSpace(String key);

    /** Null when no space has the id. */
    Space getSpace(long id);
}
