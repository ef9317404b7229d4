/*
 * Asks Confluence's AccessModeService on every evaluation, so a switch into or out of read-only
 * mode takes effect on the next render without any cached state.
 */
package com.normevio.lockpoint.modules.conditions;

import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.web.Condition;

import javax.inject.Inject;

import java.util.Map;

/**
 * Hides dialogs, servlet panels etc if confluence is in read-only access mode.
 */
public class ConditionNotReadOnlyMode implements Condition
{
    private AccessModeService accessModeService;

    @Inject
    public ConditionNotReadOnlyMode(@ComponentImport AccessModeService accessModeService)
    {
        this.accessModeService = accessModeService;
    }

    @Override
    public void init(Map<String, String> map) { }

    @Override
    public boolean shouldDisplay(Map<String, Object> map)
    {
        // The result is the negation of the read-only flag: true while writes are allowed and
        // false in read-only mode.
        if (! this.accessModeService.isReadOnlyAccessModeEnabled())
        {
            return true;
        }
        return false;
    }
}
