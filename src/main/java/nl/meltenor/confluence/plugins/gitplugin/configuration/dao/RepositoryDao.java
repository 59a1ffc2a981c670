/*
 * Contract for creating, reading, updating and deleting Repository entities, with lookups by id,
 * name or path.
 */
package nl.meltenor.confluence.plugins.gitplugin.configuration.dao;

import java.util.List;
import java.util.Optional;

import nl.meltenor.confluence.plugins.gitplugin.core.Repository;
import nl.meltenor.confluence.plugins.gitplugin.core.Server;

public interface RepositoryDao {
    Repository create(Server server, String name, String path);

    void update(Repository repository);

    /**
     * Empty when no repository has that id.
     */
    Optional<Repository> get(int id);

    List<Repository> findAll();

    void delete(int id);

    List<Repository> findByName(String name);

    List<Repository> findByPath(String repositoryPath);
}
