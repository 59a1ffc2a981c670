/*
 * Contract for storing and removing named groups attached to a repository.
 */
package nl.meltenor.confluence.plugins.gitplugin.configuration.dao;

import nl.meltenor.confluence.plugins.gitplugin.core.Group;
import nl.meltenor.confluence.plugins.gitplugin.core.Repository;

public interface GroupDao {
    void save(String groupName, Repository repository);

    void delete(Group... groups);
}
