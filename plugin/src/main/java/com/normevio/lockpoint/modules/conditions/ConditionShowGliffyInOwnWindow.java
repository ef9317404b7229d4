/*
 * Shows an element only when the global Bandana setting under the Gliffy integration's own-window
 * key holds true. The value is read afresh on each evaluation.
 */
package com.normevio.lockpoint.modules.conditions;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.plugin.web.Condition;

import javax.inject.Inject;

import java.util.Map;

public class ConditionShowGliffyInOwnWindow implements Condition
{
    private final BandanaManager bandanaManager;

    @Inject
    public ConditionShowGliffyInOwnWindow(BandanaManager bandanaManager)
    {
        this.bandanaManager = bandanaManager;
    }

    @Override
    public void init(Map<String, String> map) { }

    @Override
    public boolean shouldDisplay(Map<String, Object> map)
    {
        Object value = bandanaManager.getValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, "com.gliffy.integration.confluence.KEY_EDITOR_OWN_WINDOW");
        // A missing key counts as false; a stored value that is not a Boolean makes the cast throw
        // ClassCastException.
        if (value == null)
        {
                return false;
        }

        return (boolean)value;
    }
}
