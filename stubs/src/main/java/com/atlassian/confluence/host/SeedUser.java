/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.host;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.sal.api.user.UserKey;
import java.util.List;

/** A user of the seed data: name, password, full name, email and groups. */
public class SeedUser implements ConfluenceUser {
    private final String name;
    private final String password;
    private final String fullName;
    private final String email;
    private final List<String> groups;

    public SeedUser(String name, String password, String fullName, String email, List<String> groups) {
        this.name = name;
        this.password = password;
        this.fullName = fullName;
        this.email = email;
        this.groups = groups;
    }

    public String getName() {
        return name;
    }

    public boolean hasPassword(String candidate) {
        return password.equals(candidate);
    }

    public List<String> getGroups() {
        return groups;
    }

    @Override
    public UserKey getKey() {
        return new UserKey("key-" + name);
    }

    @Override
    public String getFullName() {
        return fullName;
    }

    @Override
    public String getEmail() {
        return email;
    }

    @Override
    public String toString() {
        return name;
    }
}
