/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.sal.api.upgrade;

import com.atlassian.sal.api.message.Message;
import java.util.Collection;

/** An upgrade of a plug-in's data, run once for its build number under its plug-in key. */
public interface PluginUpgradeTask {
    int getBuildNumber();

    String getShortDescription();

    String getPluginKey();

    /** The messages of a failed upgrade; empty when it went well. */
    Collection<Message> doUpgrade();
}
