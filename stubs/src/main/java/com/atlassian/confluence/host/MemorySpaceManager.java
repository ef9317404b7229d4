/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.host;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The host's spaces, held in memory in the order they were added. */
public class MemorySpaceManager implements SpaceManager {
    private final List<Space> spaces = new CopyOnWriteArrayList<>();

    public void add(Space space) {
        spaces.add(space);
    }

    @Override
    public List<Space> getAllSpaces() {
        return List.copyOf(spaces);
    }

    @Override
    public Space getSpace(String key) {
        return spaces.stream().filter(s -> s.getKey().equals(key)).findFirst().orElse(null);
    }

    @Override
    public Space getSpace(long id) {
        return spaces.stream().filter(s -> s.getId() == id).findFirst().orElse(null);
    }
}
