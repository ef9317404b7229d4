/*
 * Web-item condition that shows its item only when the global Gliffy setting for opening the
 * editor in its own window is switched on.
 */
package com.normevio.lockpoint.modules.conditions;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.plugin.web.Condition;

import java.util.Map;

import javax.inject.Inject;

public class ConditionShowGliffyInOwnWindow implements Condition {
    private final BandanaManager bandanaManager;

    @Inject
    public ConditionShowGliffyInOwnWindow(BandanaManager bandanaManager) {
        this.bandanaManager = bandanaManager;
    }

    @Override
    public void init(Map<String, String> map) {
    }

    @Override
    public boolean shouldDisplay(Map<String, Object> map) {
        // Read from the global Bandana context on each call, so setting changes apply at once; an
        // absent value means off.
        Object ret = bandanaManager.getValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, "com.gliffy.integration.confluence.KEY_EDITOR_OWN_WINDOW");

        if (ret == null) {
            return false;
        } else {
            return (boolean) ret;
        }
    }
}
