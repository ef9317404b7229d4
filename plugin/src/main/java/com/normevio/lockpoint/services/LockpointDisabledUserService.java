/*
 * Answers whether a user account is deactivated by delegating to Confluence's UserAccessor, which
 * is injected through the constructor.
 */
package com.normevio.lockpoint.services;

import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.user.User;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LockpointDisabledUserService {
    private final UserAccessor userAccessor;

    @Autowired
    public LockpointDisabledUserService(@ComponentImport UserAccessor userAccessor) {
        this.userAccessor = userAccessor;
    }

    public boolean isDisabled(User user) {
        return userAccessor.isDeactivated(user);
    }
}
