/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.host;

import com.atlassian.user.Group;

/** A group of the seed data: a group that at least one seed user belongs to. */
public class SeedGroup implements Group {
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
