/** Stand-in of the app migration framework, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.migration.app;

/** One container of a migration, of its type. */
public abstract class ContainerV1 {
    private final ContainerType type;

    protected ContainerV1(ContainerType type) {
        this.type = type;
    }

    public ContainerType getType() {
        return type;
    }
}
