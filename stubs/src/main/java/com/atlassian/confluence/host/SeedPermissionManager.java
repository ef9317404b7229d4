/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.host;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.user.User;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Rights from the seed data: the confluence-administrators group administers everything; in a
 * space, its edit groups may edit, attach and remove, its view groups may view.
 */
public class SeedPermissionManager implements PermissionManager {
    public static final String ADMINISTRATORS = "confluence-administrators";

    private final Map<String, List<String>> editGroups = new ConcurrentHashMap<>();
    private final Map<String, List<String>> viewGroups = new ConcurrentHashMap<>();

    public void setSpaceGroups(String spaceKey, List<String> edit, List<String> view) {
        editGroups.put(spaceKey, edit);
        viewGroups.put(spaceKey, view);
    }

    private static List<String> groups(User user) {
        return user instanceof SeedUser ? ((SeedUser) user).getGroups() : List.of();
    }

    @Override
    public boolean isConfluenceAdministrator(ConfluenceUser user) {
        return groups(user).contains(ADMINISTRATORS);
    }

    @Override
    public boolean isSystemAdministrator(ConfluenceUser user) {
        return isConfluenceAdministrator(user);
    }

    @Override
    public boolean hasPermission(User user, Permission permission, Object target) {
        if (groups(user).contains(ADMINISTRATORS)) {
            return true;
        }
        Space space = spaceOf(target);
        if (space == null || permission == Permission.ADMINISTER) {
            return false;
        }
        List<String> allowed = permission == Permission.VIEW
                ? concat(editGroups.get(space.getKey()), viewGroups.get(space.getKey()))
                : editGroups.getOrDefault(space.getKey(), List.of());
        return groups(user).stream().anyMatch(allowed::contains);
    }

    @Override
    public boolean hasCreatePermission(User user, Object container, Class<?> typeToCreate) {
        return hasPermission(user, Permission.EDIT, container);
    }

    private static List<String> concat(List<String> a, List<String> b) {
        List<String> all = new java.util.ArrayList<>(a == null ? List.of() : a);
        all.addAll(b == null ? List.of() : b);
        return all;
    }

    private static Space spaceOf(Object target) {
        if (target instanceof Space) {
            return (Space) target;
        } else if (target instanceof Attachment) {
            return ((Attachment) target).getSpace();
        } else if (target instanceof AbstractPage) {
            return ((AbstractPage) target).getSpace();
        }
        return null;
    }
}
