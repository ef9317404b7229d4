/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.host;

import com.atlassian.confluence.api.service.accessmode.AccessModeService;

/** Access mode held in memory; writable until the host sets it read-only. */
public class SettableAccessModeService implements AccessModeService {
    private volatile boolean readOnly;

    public SettableAccessModeService(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    @Override
    public boolean isReadOnlyAccessModeEnabled() {
        return readOnly;
    }
}
