/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.crowd.search;

import com.atlassian.crowd.model.group.GroupType;

/** What a directory search looks for: users, or groups of one type. */
public final class EntityDescriptor {
    /** The kinds of entity a search can look for. */
    public enum Entity {
        USER,
        GROUP
    }

    private final Entity entity;
    private final GroupType groupType;

    private EntityDescriptor(Entity entity, GroupType groupType) {
        this.entity = entity;
        this.groupType = groupType;
    }

    public static EntityDescriptor user() {
        return new EntityDescriptor(Entity.USER, null);
    }

    /** Groups of the given type (what a group query looks for). */
    public static EntityDescriptor group(GroupType groupType) {
        return new EntityDescriptor(Entity.GROUP, groupType);
    }

    public Entity getEntity() {
        return entity;
    }

    /** Null for users. */
    public GroupType getGroupType() {
        return groupType;
    }

    @Override
    public String toString() {
        return groupType == null ? entity.toString() : entity + "(" + groupType + ")";
    }
}
