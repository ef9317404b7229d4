/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.host;

import com.atlassian.plugin.web.WebInterfaceManager;
import java.util.concurrent.atomic.AtomicInteger;

/** The host draws its web items afresh on every page, so a refresh only counts itself. */
public class CountingWebInterfaceManager implements WebInterfaceManager {
    private final AtomicInteger refreshes = new AtomicInteger();

    @Override
    public void refresh() {
        refreshes.incrementAndGet();
    }

    public int getRefreshCount() {
        return refreshes.get();
    }
}
