// Stand-in for Confluence's system properties: development mode is never on in this host.
package com.atlassian.confluence.core;

public final class ConfluenceSystemProperties {

    private ConfluenceSystemProperties() {
    }

    public static boolean isDevMode() {
        return false;
    }
}
