/*
 * Shows a web item only while the helper reports that read-only access mode is off.
 */
package com.normevio.lockpoint.modules.conditions;

import com.atlassian.plugin.web.Condition;
import com.normevio.lockpoint.readonlymode.AccessModeHelper;

import java.util.Map;

import javax.inject.Inject;

public class ConditionNotReadOnlyMode implements Condition {

    private final AccessModeHelper accessModeHelper;

    @Inject
    public ConditionNotReadOnlyMode(final AccessModeHelper accessModeHelper) {
        this.accessModeHelper = accessModeHelper;
    }

    @Override
    public void init(Map<String, String> map) {
        // Takes no parameters, so there is nothing to set up.
        return;
    }

    /**
     * Returns true if and only if readonly accessmode
     * is inactive
     */
    @Override
    public boolean shouldDisplay(final Map<String, Object> context) {
        // Asked on every render, so the item reappears as soon as read-only mode ends, with no
        // cached state.
        if (!accessModeHelper.isReadOnlyMode()) {
            return true;
        } else {
            return false;
        }
    }
}
