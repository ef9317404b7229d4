/*
 * Web-interface condition that displays an element only when LockpointUtil says the current user
 * is a Lockpoint administrator of the space in the rendering context.
 */
package com.normevio.lockpoint.modules.conditions;

import com.atlassian.confluence.plugin.descriptor.web.DefaultWebInterfaceContext;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugin.web.Condition;
import com.normevio.lockpoint.util.LockpointUtil;

import javax.inject.Inject;

import java.util.Map;

public class ConditionIsLockpointAdministrator implements Condition
{
    private final LockpointUtil lockpointUtil;

    @Inject
    public ConditionIsLockpointAdministrator(LockpointUtil lockpointUtil)
    {
        this.lockpointUtil = lockpointUtil;
    }

    @Override
    public void init(Map<String, String> map)
    {

    }

    @Override
    public boolean shouldDisplay(Map map)
    {
        // The raw context map is wrapped to read the space, and the user comes from the request
        // thread; both are passed unchecked, so null handling is left to isLockpointAdministrator.
        DefaultWebInterfaceContext ctx = DefaultWebInterfaceContext.createFrom(map);
        return lockpointUtil.isLockpointAdministrator(AuthenticatedUserThreadLocal.get(), ctx.getSpace());
    }
}
