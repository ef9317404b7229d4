/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.host;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.model.group.GroupType;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.restriction.AllOfRestriction;
import com.atlassian.crowd.search.query.entity.restriction.NullRestrictionImpl;
import com.atlassian.crowd.search.query.entity.restriction.Property;
import com.atlassian.crowd.search.query.entity.restriction.TermRestriction;
import com.atlassian.crowd.search.query.entity.restriction.constants.GroupTermKeys;
import com.atlassian.crowd.search.query.entity.restriction.constants.UserTermKeys;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The directory over the seed users and their groups (every group active, of type GROUP). A
 * search takes the users (by name) or the groups (by name), keeps those its restriction matches,
 * then skips to its start index and returns at most its maximum, as crowd users or groups. Text
 * is compared ignoring case; "containing" a null or empty value matches every entity.
 */
public class SeedCrowdService implements CrowdService {
    private final SeedUserAccessor users;

    public SeedCrowdService(SeedUserAccessor users) {
        this.users = users;
    }

    @Override
    public <T> Iterable<T> search(EntityQuery<T> query) {
        EntityDescriptor descriptor = query.getEntityDescriptor();
        List<?> found;
        if (descriptor.getEntity() == EntityDescriptor.Entity.USER) {
            found = users.getUsers().stream()
                    .map(u -> new CrowdUser(u.getName(), u.getFullName()))
                    .filter(u -> matches(query.getSearchRestriction(),
                            Map.of(UserTermKeys.DISPLAY_NAME, nullToEmpty(u.getDisplayName()))))
                    .collect(Collectors.toList());
        } else if (descriptor.getGroupType() == GroupType.GROUP) {
            found = users.getAllGroupNames().stream()
                    .map(SeedGroup::new)
                    .filter(g -> matches(query.getSearchRestriction(),
                            Map.of(GroupTermKeys.NAME, g.getName(), GroupTermKeys.ACTIVE, Boolean.TRUE)))
                    .collect(Collectors.toList());
        } else {
            found = List.of();
        }
        return found.stream()
                .skip(query.getStartIndex())
                .limit(query.getMaxResults())
                .map(entity -> cast(query.getReturnType(), entity))
                .collect(Collectors.toList());
    }

    private static <T> T cast(Class<T> returnType, Object entity) {
        if (!returnType.isInstance(entity)) {
            throw new IllegalArgumentException("The directory returns " + entity.getClass().getInterfaces()[0].getName()
                    + ", not " + returnType.getName());
        }
        return returnType.cast(entity);
    }

    /** Whether an entity with these property values meets the restriction. */
    private static boolean matches(SearchRestriction restriction, Map<Property<?>, Object> values) {
        if (restriction instanceof NullRestrictionImpl) {
            return true;
        } else if (restriction instanceof AllOfRestriction) {
            return ((AllOfRestriction) restriction).getRestrictions().stream().allMatch(r -> matches(r, values));
        } else if (restriction instanceof TermRestriction) {
            TermRestriction<?> term = (TermRestriction<?>) restriction;
            if (!values.containsKey(term.getProperty())) {
                throw new IllegalArgumentException("These entities have no property " + term.getProperty());
            }
            Object actual = values.get(term.getProperty());
            Object wanted = term.getValue();
            switch (term.getMatchMode()) {
                case CONTAINS:
                    return wanted == null || lower(actual).contains(lower(wanted));
                case EXACTLY_MATCHES:
                    return actual instanceof String && wanted instanceof String
                            ? ((String) actual).equalsIgnoreCase((String) wanted)
                            : actual.equals(wanted);
                default:
                    throw new IllegalArgumentException("Unknown match mode " + term.getMatchMode());
            }
        }
        throw new IllegalArgumentException("Unknown restriction " + restriction);
    }

    private static String lower(Object value) {
        return String.valueOf(value).toLowerCase(Locale.ROOT);
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    /** A seed user as the directory returns it. */
    private static final class CrowdUser implements User {
        private final String name;
        private final String displayName;

        CrowdUser(String name, String displayName) {
            this.name = name;
            this.displayName = displayName;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
