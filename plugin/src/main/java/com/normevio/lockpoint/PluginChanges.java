/*
 * Collects, under a name, the replacements to apply or undo and the link names to hide when a
 * plugin is enabled or disabled. Instances are created only through PluginChangesBuilder, whose
 * add methods append to the lists of the object it creates in its constructor. The getters return
 * the live lists, not copies.
 */
package com.normevio.lockpoint;

import java.util.ArrayList;
import java.util.List;

public class PluginChanges {
    private final String name;
    private final List<Replacement> enabledEntities = new ArrayList();
    private final List<Replacement> disabledEntities = new ArrayList();
    private final List<String> linksToHideOnEnable = new ArrayList();
    private final List<String> linksToHideOnDisable = new ArrayList();

    public static PluginChangesBuilder builder(String name)
    {
        return new PluginChangesBuilder(name);
    }

    private PluginChanges(String name)
    {
        this.name = name;
    }

    public final String getName()
    {
        return this.name;
    }

    public final List<Replacement> getEnabledEntities()
    {
        return this.enabledEntities;
    }

    public final List<Replacement> getDisabledEntities()
    {
        return this.disabledEntities;
    }

    public final List<String> getLinksToHideOnEnable()
    {
        return this.linksToHideOnEnable;
    }

    public final List<String> getLinksToHideOnDisable()
    {
        return this.linksToHideOnDisable;
    }

    public static final class PluginChangesBuilder
    {
        private final PluginChanges changes;

        public PluginChangesBuilder(String name)
        {
            this.changes = new PluginChanges(name);
        }

        /**
         * Appends every element of the given list, keeping existing entries and any duplicates; a
         * null list makes addAll throw.
         */
        public final PluginChangesBuilder addEnabledEntities(List<Replacement> entities)
        {
            this.changes.enabledEntities.addAll(entities);

            return this;
        }

        public final PluginChangesBuilder addDisabledEntities(List<Replacement> entities)
        {
            this.changes.disabledEntities.addAll(entities);
            return this;

        }

        public final PluginChangesBuilder addLinksToHideOnEnable(List<String> linkNames)
        {
            this.changes.linksToHideOnEnable.addAll(linkNames);
            return this;
        }

        public final PluginChangesBuilder addLinksToHideOnDisable(List<String> linkNames)
        {
            this.changes.linksToHideOnDisable.addAll(linkNames);
            return this;
        }

        /**
         * Hands out the instance filled so far rather than a new one, so calling build twice
         * returns the same object, and later add calls still change it.
         */
        public final PluginChanges build()
        {
            return this.changes;
        }
    }
}
