/*
 * Declares group-based access control for repositories: linking and clearing groups, listing all
 * known groups, and deciding whether the current user may use a repository.
 */
package nl.meltenor.confluence.plugins.gitplugin.configuration.service;

import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.user.EntityException;

import java.util.List;

import nl.meltenor.confluence.plugins.gitplugin.core.Repository;

@Transactional
public interface SecurityService {
    void addGroups(Repository repository, List<String> groups);

    void clearGroups(Repository repository);

    List<String> getAllGroups() throws EntityException;

    boolean canUse(Repository repository);
}
