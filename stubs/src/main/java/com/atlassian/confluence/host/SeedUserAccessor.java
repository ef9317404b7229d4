/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.host;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.User;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The users of the seed data, by name and by key. */
public class SeedUserAccessor implements UserAccessor {
    private final Map<String, SeedUser> users = new ConcurrentHashMap<>();

    public void add(SeedUser user) {
        users.put(user.getName(), user);
    }

    @Override
    public SeedUser getUserByName(String name) {
        return name == null ? null : users.get(name);
    }

    @Override
    public List<String> getGroupNames(ConfluenceUser user) {
        return user instanceof SeedUser ? ((SeedUser) user).getGroups() : List.of();
    }

    @Override
    public ConfluenceUser getExistingUserByKey(UserKey key) {
        return users.values().stream().filter(u -> u.getKey().equals(key)).findFirst().orElse(null);
    }

    /** The seed data has no deactivated users. */
    @Override
    public boolean isDeactivated(User user) {
        return false;
    }
}
