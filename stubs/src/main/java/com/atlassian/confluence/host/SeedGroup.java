/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.host;

import com.atlassian.user.Group;

/**
 * A group of the seed data: a group that at least one seed user belongs to, as the user accessor
 * and, as a crowd group, the directory return it.
 */
public class SeedGroup implements com.atlassian.crowd.embedded.api.Group, Group {
    private final String name;

    public SeedGroup(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
