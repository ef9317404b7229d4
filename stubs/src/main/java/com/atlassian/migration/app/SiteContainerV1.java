/** Stand-in of the app migration framework, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.migration.app;

import java.util.Set;

/** The site of a migration, with what was selected to migrate from it. */
public class SiteContainerV1 extends ContainerV1 {
    private final Set<String> selections;

    public SiteContainerV1(Set<String> selections) {
        super(ContainerType.Site);
        this.selections = selections;
    }

    public Set<String> getSelections() {
        return selections;
    }

    @Override
    public String toString() {
        return "Site" + selections;
    }
}
