package com.sap.smp.client.version.usage;

/**
 * Provides information about the component: its group, artifact name, version number,
 * build time and the git commit and branch that the component was built from.
 */
public final class ComponentVersion {

    /**
     * get the artifact group prefix.
     *
     * @return artifact group prefix
     */
    public static final String getGroup() {
        return "com.sap.smp.sdk.android";
    }

    /**
     * get the artifact name.
     *
     * @return artifact name
     */
    public static final String getArtifact() {
        return "Usage";
    }

    /**
     * get the version.
     *
     * @return version number
     */
    public static final String getVersion() {
        return "3.16.9";
    }

    /**
     * get when the artifact was built.
     *
     * @return build time
     */
    public static final String getBuildTime() {
        // Colon-separated year, month, day, hour and minute, with no time zone.
        return "2018:03:26:16:01";
    }

    /**
     * get the git commit hash.
     *
     * @return git commit hash
     */
    public static final String getGitCommit() {
        // The full 40-character hex commit hash, not an abbreviated one.
        return "e2dabf15bea28a1523488f2caac96c52f1dc8d9f";
    }

    /**
     * get the branch name where the build was created.
     *
     * @return branch name where the build was created.
     */
    public static final String getGitBranch() {
        // The literal "n/a" rather than null, so callers always get a string.
        return "n/a";
    }

    /**
     * get the combination of all the fields above.
     *
     * @return String of all info fields
     */
    public static final String getAllInfo() {
        // Fields appear in a fixed order, each as "[label: value]" with nothing escaped. Every
        // part is a constant, so this returns the same string on every call.
        return "[group: " + getGroup() + "] [artifact: "
                              + getArtifact() + "] [version: "
                              + getVersion() + "] [buildTime: "
                              + getBuildTime() + "] [gitCommit: "
                              + getGitCommit() + "] [gitBranch: "
                              + getGitBranch() + "]";
    }
}
