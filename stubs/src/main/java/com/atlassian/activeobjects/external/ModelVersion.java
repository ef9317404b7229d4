/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.activeobjects.external;

/** The version of a plug-in's Active Objects model, a whole number. */
public final class ModelVersion {
    private final int version;

    private ModelVersion(int version) {
        this.version = version;
    }

    public static ModelVersion valueOf(String version) {
        return new ModelVersion(Integer.parseInt(version.trim()));
    }

    public boolean isSame(ModelVersion other) {
        return version == other.version;
    }

    public boolean isOlderThan(ModelVersion other) {
        return version < other.version;
    }

    @Override
    public String toString() {
        return Integer.toString(version);
    }
}
