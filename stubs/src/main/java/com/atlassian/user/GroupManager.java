// Stand-in for the Atlassian group manager.
package com.atlassian.user;

public interface GroupManager {

    Iterable<Group> getGroups() throws EntityException;
}
