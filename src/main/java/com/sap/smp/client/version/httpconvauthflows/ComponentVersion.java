/*
 * Supplies constant build metadata for the HttpConvAuthFlows artifact; each static getter returns
 * a literal, so results are the same on every call.
 */
package com.sap.smp.client.version.httpconvauthflows;

public final class ComponentVersion {
  public static final String getGroup() {
    return "com.sap.smp.sdk.android";
  }

  public static final String getArtifact() {
    return "HttpConvAuthFlows";
  }

  public static final String getVersion() {
    return "3.16.9";
  }

  public static final String getBuildTime() {
    return "2018:03:26:16:01";
  }

  public static final String getGitCommit() {
    return "e2dabf15bea28a1523488f2caac96c52f1dc8d9f";
  }

  public static final String getGitBranch() {
    return "n/a";
  }

  /**
   * Joins group, artifact, version, build time, commit and branch as "[key: value]" pairs, but as
   * one literal, so a change to any getter needs a matching edit here.
   */
  public static final String getAllInfo() {
    return "[group: com.sap.smp.sdk.android] [artifact: HttpConvAuthFlows] [version: 3.16.9] [buildTime: 2018:03:26:16:01] [gitCommit: e2dabf15bea28a1523488f2caac96c52f1dc8d9f] [gitBranch: n/a]";
  }
}
