// Stand-in for SAL's user manager.
package com.atlassian.sal.api.user;

public interface UserManager {

    String getRemoteUsername();

    boolean isUserInGroup(String username, String group);
}
