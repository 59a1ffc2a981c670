// Stand-in for ActiveObjects' model version value.
package com.atlassian.activeobjects.external;

/**
 * Unlike ActiveObjects' ModelVersion, there is no equals or hashCode, so versions with the same
 * number are not equal.
 */
public final class ModelVersion implements Comparable<ModelVersion> {

    private final String version;

    private ModelVersion(String version) {
        this.version = version;
    }

    public static ModelVersion valueOf(String version) {
        return new ModelVersion(version);
    }

    @Override
    public int compareTo(ModelVersion other) {
        return Long.compare(Long.parseLong(version), Long.parseLong(other.version));
    }

    @Override
    public String toString() {
        return version;
    }
}
