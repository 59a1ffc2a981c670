/*
 * Limits repository use to configured user groups, storing repository-group links through GroupDao
 * and checking membership through the SAL UserManager. addGroups and clearGroups edit the stored
 * links. getAllGroups lists every group name from the GroupManager. canUse reads the links back
 * from the repository: a repository with no groups is open to everyone, otherwise the remote user
 * must belong to at least one listed group.
 */
package nl.meltenor.confluence.plugins.gitplugin.configuration.service;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;

import nl.meltenor.confluence.plugins.gitplugin.configuration.dao.GroupDao;
import nl.meltenor.confluence.plugins.gitplugin.core.Repository;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class SecurityServiceImpl implements SecurityService {

    private final GroupDao groupDao;
    private final GroupManager groupManager;
    private final UserManager userManager;

    private static final Logger LOG = LoggerFactory.getLogger(SecurityServiceImpl.class);

    @Inject
    public SecurityServiceImpl(GroupDao groupDao,
                               @ComponentImport GroupManager groupManager,
                               @ComponentImport UserManager userManager) {
        this.groupDao = groupDao;
        this.groupManager = groupManager;
        this.userManager = userManager;
    }

    @Override
    public void addGroups(Repository repository, List<String> groups) {
        // One save per name in the list, duplicates included; an empty list saves nothing.
        for (String group : groups) {
            groupDao.save(group, repository);
        }
    }

    @Override
    public void clearGroups(Repository repository) {
        // Removes all of the repository's links in one call by passing its current group
        // collection to the DAO.
        groupDao.delete(repository.getGroups());
    }

    @Override
    public List<String> getAllGroups() throws EntityException {

        // The groups are first copied into a list; Lists.transform then returns a lazy view over
        // that copy, so each name is read when the element is accessed.
        return Lists.transform(Lists.newArrayList(groupManager.getGroups().iterator()),
                new Function<Group, String>() {
                    @Override
                    public String apply(Group input) {
                        return input.getName();
                    }
                });

    }

    @Override
    public boolean canUse(Repository repository) {
        List<nl.meltenor.confluence.plugins.gitplugin.core.Group> groups = Lists.newArrayList(repository.getGroups());
        String currentUser = userManager.getRemoteUsername();
        LOG.debug("Checking if user '{}' can use repository '{}'",
                currentUser,
                repository.getName());

        // No groups means unrestricted: the user is not looked at, so this returns true even when
        // no user is logged in.
        if (groups.isEmpty()) {
            LOG.debug("Yes - Repository has no groups configured");
            return true;
        }

        LOG.debug("The following groups are configured for this repository; {}", extractNamesFromGroups(groups));

        // Stops at the first match; with groups [dev, ops] and a user only in ops, dev is checked
        // and fails, then ops returns true.
        for (nl.meltenor.confluence.plugins.gitplugin.core.Group group : groups) {
            if (userManager.isUserInGroup(currentUser, group.getName())) {
                LOG.debug("Yes - User is in group {}", group.getName());
                return true;
            }
        }

        LOG.debug("No - User not in any of the configured groups");
        return false;
    }

    private Collection<String> extractNamesFromGroups(Collection<nl.meltenor.confluence.plugins.gitplugin.core.Group> groups) {
        // A lazy view, so group names are read only when the debug message is actually formatted.
        return Collections2.transform(groups, new Function<nl.meltenor.confluence.plugins.gitplugin.core.Group, String>() {
            @Override
            public String apply(@Nullable nl.meltenor.confluence.plugins.gitplugin.core.Group group) {
                return group.getName();
            }
        });
    }
}
