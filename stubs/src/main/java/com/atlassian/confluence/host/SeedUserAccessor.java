/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.host;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.ConfluenceUserPreferences;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.actions.ProfilePictureInfo;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.Group;
import com.atlassian.user.User;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * The users of the seed data, by name and by key, and their groups (a group exists while a seed
 * user belongs to it). No seed user has a profile picture of their own.
 */
public class SeedUserAccessor implements UserAccessor {
    /** The picture every seed user shows. */
    public static final String DEFAULT_PROFILE_PICTURE = "/images/icons/profilepics/default.svg";

    private final Map<String, SeedUser> users = new ConcurrentHashMap<>();

    public void add(SeedUser user) {
        users.put(user.getName(), user);
    }

    /** All seed users, by name. */
    public List<SeedUser> getUsers() {
        return users.values().stream().sorted(Comparator.comparing(SeedUser::getName)).collect(Collectors.toList());
    }

    /** The names of all groups that seed users belong to, sorted. */
    public List<String> getAllGroupNames() {
        return users.values().stream().flatMap(u -> u.getGroups().stream()).distinct().sorted()
                .collect(Collectors.toList());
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

    @Override
    public Group getGroup(String name) {
        return name != null && getAllGroupNames().contains(name) ? new SeedGroup(name) : null;
    }

    @Override
    public ProfilePictureInfo getUserProfilePicture(User user) {
        return new ProfilePictureInfo(DEFAULT_PROFILE_PICTURE);
    }

    /** Every user, and the anonymous one, has the host's time zone. */
    @Override
    public ConfluenceUserPreferences getConfluenceUserPreferences(User user) {
        return new ConfluenceUserPreferences(user instanceof ConfluenceUser ? (ConfluenceUser) user : null,
                TimeZone.getTimeZone(HostUserSettings.TIME_ZONE_ID));
    }
}
