/*
 * Stores links between a group name and a Repository with Active Objects. save first queries for
 * an existing row with the same name and repository and inserts a new Group only when none is
 * found, so repeating a save adds nothing. delete removes the given Group entities directly.
 */
package nl.meltenor.confluence.plugins.gitplugin.configuration.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.common.base.Preconditions;

import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.DBParam;
import net.java.ao.Query;

import nl.meltenor.confluence.plugins.gitplugin.core.Group;
import nl.meltenor.confluence.plugins.gitplugin.core.Repository;

import org.apache.commons.lang3.ArrayUtils;

@Named
public class ActiveObjectsGroupDao implements GroupDao {
    private final ActiveObjects activeObjects;

    @Inject
    public ActiveObjectsGroupDao(@ComponentImport ActiveObjects activeObjects) {
        this.activeObjects = Preconditions.checkNotNull(activeObjects);
    }

    @Override
    public void save(String groupName, Repository repository) {
        Preconditions.checkNotNull(repository);

        // Returning early means a second call with the same name and repository creates no extra
        // row.
        if (groupExists(groupName, repository)) {
            return;
        }

        Group group = activeObjects.create(Group.class,
                new DBParam("NAME", groupName),
                new DBParam("REPOSITORY_ID", repository)
        );

        group.save();
    }

    /**
     * Matches on both columns together and treats a null or empty result array as "no such group".
     */
    private boolean groupExists(String groupName, Repository repository) {
        Group[] result = activeObjects.find(
                Group.class,
                Query.select().where(
                        "NAME = ? AND REPOSITORY_ID = ?",
                        groupName,
                        repository
                )
        );

        return !ArrayUtils.isEmpty(result);
    }

    @Override
    public void delete(Group... groups) {
        // The varargs array is passed straight through, so a call with no groups passes an empty
        // array.
        activeObjects.delete(groups);
    }
}
