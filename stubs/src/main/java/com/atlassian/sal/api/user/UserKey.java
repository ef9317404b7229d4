/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.sal.api.user;

import java.io.Serializable;
import java.util.Objects;

/** The stable key of a user. */
public final class UserKey implements Serializable {
    private final String value;

    public UserKey(String value) {
        this.value = Objects.requireNonNull(value);
    }

    public String getStringValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UserKey && ((UserKey) o).value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
