// Stand-in for Confluence's permission manager.
package com.atlassian.confluence.security;

import com.atlassian.user.User;

public interface PermissionManager {

    boolean isConfluenceAdministrator(User user);
}
