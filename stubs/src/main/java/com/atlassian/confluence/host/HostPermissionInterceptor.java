/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.host;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.opensymphony.xwork2.ActionInvocation;
import com.opensymphony.xwork2.interceptor.AbstractInterceptor;

/**
 * Confluence's permission check before an action runs: the /admin actions are for administrators, as
 * its security paths say, and an action that says it is not permitted is not run. Both answer
 * "notpermitted". It checks the actions of Struts and, on a host before 8.0, those of XWork 1.
 */
public class HostPermissionInterceptor extends AbstractInterceptor implements com.opensymphony.xwork.interceptor.Interceptor {
    private PermissionManager permissionManager;

    /** The host's permission manager, wired by name as the host wires its interceptors. */
    public void setPermissionManager(PermissionManager permissionManager) {
        this.permissionManager = permissionManager;
    }

    @Override
    public String intercept(ActionInvocation invocation) throws Exception {
        return isPermitted(invocation.getProxy().getNamespace(), invocation.getAction()) ? invocation.invoke() : "notpermitted";
    }

    @Override
    public String intercept(com.opensymphony.xwork.ActionInvocation invocation) throws Exception {
        return isPermitted(invocation.getProxy().getNamespace(), invocation.getAction()) ? invocation.invoke() : "notpermitted";
    }

    private boolean isPermitted(String namespace, Object action) {
        boolean admin = permissionManager.isConfluenceAdministrator(AuthenticatedUserThreadLocal.get());
        if (namespace.startsWith("/admin") && !admin) {
            return false;
        }
        return !(action instanceof ConfluenceActionSupport) || ((ConfluenceActionSupport) action).isPermitted();
    }
}
