/*
 * Loads each listed component's ComponentVersion class by name and checks by reflection that it
 * reports its own artifact name. It also checks the group, version, build time, commit and branch
 * that every component shares, and an all-info line that joins these fields in a fixed bracketed
 * order.
 */
package com.sap.smp.client.version;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ComponentVersionTest {
    private static String call(Class<?> versionClass, String getter) throws Exception {
        // invoke(null) works only for static getters that take no arguments; an instance getter
        // would make this throw, which fails the test.
        return (String) versionClass.getMethod(getter).invoke(null);
    }

    @Test
    public void eachComponentReportsItsVersionAndAllInfoInOneLine() throws Exception {
        // Each entry is "package:artifact". For example, "clientlog:ClientLog" loads
        // com.sap.smp.client.version.clientlog.ComponentVersion and expects the artifact
        // ClientLog.
        String[] components = {"cdsprovider:CDSProvider", "clientlog:ClientLog", "coreservices:CoreServices",
                "datavaultlib:DataVaultLib", "e2etrace:E2ETrace", "httpconvauthflows:HttpConvAuthFlows",
                "httpconversation:HttpConversation", "maflogger:MAFLogger", "request:Request",
                "supportabilityfacade:SupportabilityFacade", "usage:Usage", "xscriptparser:XscriptParser"};
        for (String component : components) {
            String[] names = component.split(":");
            Class<?> versionClass = Class.forName("com.sap.smp.client.version." + names[0] + ".ComponentVersion");
            assertEquals(names[1], call(versionClass, "getArtifact"));
            assertEquals("com.sap.smp.sdk.android", call(versionClass, "getGroup"));
            assertEquals("3.16.9", call(versionClass, "getVersion"));
            assertEquals("2018:03:26:16:01", call(versionClass, "getBuildTime"));
            assertEquals("e2dabf15bea28a1523488f2caac96c52f1dc8d9f", call(versionClass, "getGitCommit"));
            assertEquals("n/a", call(versionClass, "getGitBranch"));
            // Only the artifact differs between components here; the other fields must match the
            // values asserted just above.
            assertEquals("[group: com.sap.smp.sdk.android] [artifact: " + names[1] + "] [version: 3.16.9] [buildTime: 2018:03:26:16:01]"
                    + " [gitCommit: e2dabf15bea28a1523488f2caac96c52f1dc8d9f] [gitBranch: n/a]", call(versionClass, "getAllInfo"));
        }
    }
}
