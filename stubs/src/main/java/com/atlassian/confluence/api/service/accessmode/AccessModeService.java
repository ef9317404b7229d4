/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.api.service.accessmode;

/** Tells whether the host is in read-only access mode. */
public interface AccessModeService {
    boolean isReadOnlyAccessModeEnabled();
}
