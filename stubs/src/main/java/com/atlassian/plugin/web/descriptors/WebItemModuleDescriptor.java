/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.plugin.web.descriptors;

import com.atlassian.plugin.ModuleDescriptor;

/** A web item module: a link in the host's pages, with the style class it is drawn with. */
public class WebItemModuleDescriptor implements ModuleDescriptor<Void> {
    private final String styleClass;
    private volatile boolean enabled = true;

    public WebItemModuleDescriptor(String styleClass) {
        this.styleClass = styleClass;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** Null when the item has no style class. */
    public String getStyleClass() {
        return styleClass;
    }
}
