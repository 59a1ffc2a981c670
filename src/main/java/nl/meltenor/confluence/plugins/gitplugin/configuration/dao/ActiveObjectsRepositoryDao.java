/*
 * Implements RepositoryDao on the ActiveObjects service, covering create, lookup, update and
 * delete of Repository rows. Finder methods copy the arrays Active Objects returns into new
 * ArrayLists. Single lookups wrap the entity in Optional, so an unknown id comes back empty rather
 * than null. Callers change fields on the entity itself and then persist them through update.
 */
package nl.meltenor.confluence.plugins.gitplugin.configuration.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.DBParam;
import net.java.ao.Query;

import nl.meltenor.confluence.plugins.gitplugin.core.Repository;
import nl.meltenor.confluence.plugins.gitplugin.core.Server;

@Named
public class ActiveObjectsRepositoryDao implements RepositoryDao {
    private final ActiveObjects activeObjects;

    @Inject
    public ActiveObjectsRepositoryDao(@ComponentImport ActiveObjects activeObjects) {
        this.activeObjects = Preconditions.checkNotNull(activeObjects);
    }

    @Override
    public Repository create(Server server, String name, String path) {
        Preconditions.checkNotNull(server);
        Preconditions.checkNotNull(name);
        Preconditions.checkNotNull(path);

        // New rows start with LAST_SYNCHRONIZED set to the current time and ARCHIVED set to false,
        // and the server entity fills SERVER_ID.
        Repository repository = activeObjects.create(
                Repository.class,
                new DBParam("SERVER_ID", server),
                new DBParam("NAME", name),
                new DBParam("PATH", path),
                new DBParam("LAST_SYNCHRONIZED", new Date()),
                new DBParam("ARCHIVED", false)
        );
        repository.save();

        return repository;
    }

    @Override
    public void update(Repository repository) {
        // Only saves; the caller must already have set the new values on the entity.
        repository.save();
    }

    @Override
    public Optional<Repository> get(int id) {
        Repository repository = activeObjects.get(Repository.class, id);
        return Optional.ofNullable(repository);
    }

    @Override
    public List<Repository> findAll() {
        Repository[] repositories = activeObjects.find(Repository.class);

        return Lists.newArrayList(repositories);
    }

    @Override
    public List<Repository> findByName(String name) {
        Repository[] repositories = activeObjects.find(
                Repository.class,
                Query.select().where("NAME = ?", name)
        );

        return Lists.newArrayList(repositories);
    }

    @Override
    public void delete(int id) {
        Optional<Repository> optionalRepository = get(id);
        // An unknown id fails with IllegalArgumentException instead of being silently ignored.
        Preconditions.checkArgument(optionalRepository.isPresent());

        activeObjects.delete(optionalRepository.get());
    }

    @Override
    public List<Repository> findByPath(String repositoryPath) {
        // Exact match on PATH; the list may hold zero or more rows.
        Repository[] repositories = activeObjects.find(
                Repository.class,
                Query.select().where("PATH = ?", repositoryPath)
        );

        return Lists.newArrayList(repositories);
    }
}
