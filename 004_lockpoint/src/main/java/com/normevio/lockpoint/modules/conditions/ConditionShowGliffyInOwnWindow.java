/*
 * Shows a web item only when the global Bandana setting stored under the Gliffy editor key is
 * true.
 */
package com.normevio.lockpoint.modules.conditions;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.plugin.web.Condition;

import jakarta.inject.Inject;

import java.util.Map;

public class ConditionShowGliffyInOwnWindow implements Condition {

    private final BandanaManager bandanaManager;

    @Inject
    public ConditionShowGliffyInOwnWindow(BandanaManager bandanaManager) {
        this.bandanaManager = bandanaManager;
    }

    @Override
    public void init(Map<String, String> params) {
        // Nothing to do
    }

    @Override
    public boolean shouldDisplay(Map<String, Object> context) {
        Object gliffyOpenInOwnWindow = bandanaManager.getValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, "com.gliffy.integration.confluence.KEY_EDITOR_OWN_WINDOW");
        // A key that was never stored comes back null, so the item stays hidden until the setting
        // has been saved as true.
        return gliffyOpenInOwnWindow != null ? (Boolean) gliffyOpenInOwnWindow : false;
    }
}
