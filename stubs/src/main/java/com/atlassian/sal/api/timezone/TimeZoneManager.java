/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.sal.api.timezone;

import com.atlassian.sal.api.user.UserKey;
import java.util.TimeZone;

/** Time zones of the host and of its users. */
public interface TimeZoneManager {
    TimeZone getUserTimeZone(UserKey user);

    TimeZone getDefaultTimeZone();
}
