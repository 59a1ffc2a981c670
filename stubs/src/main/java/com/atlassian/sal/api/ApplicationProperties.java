// Stand-in for SAL's application properties.
package com.atlassian.sal.api;

public interface ApplicationProperties {

    String getPlatformId();

    String getDisplayName();

    String getVersion();
}
