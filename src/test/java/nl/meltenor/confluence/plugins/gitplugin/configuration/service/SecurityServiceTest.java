/*
 * Checks group-based access to a repository. With groups set, only their members may use it, and a
 * listing of usable repositories leaves it out for others. Clearing the groups deletes their rows
 * and opens the repository to everyone again. The host is built inside the test, and tearDown
 * closes it.
 */
package nl.meltenor.confluence.plugins.gitplugin.configuration.service;

import java.io.File;
import java.util.List;

import nl.meltenor.confluence.plugins.gitplugin.configuration.dao.RepositoryDao;
import nl.meltenor.confluence.plugins.gitplugin.core.Group;
import nl.meltenor.confluence.plugins.gitplugin.core.Repository;
import nl.meltenor.confluence.plugins.gitplugin.core.Server;
import nl.meltenor.confluence.plugins.testing.HostFixture;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SecurityServiceTest {

    @TempDir
    File temp;

    private HostFixture host;

    @AfterEach
    void tearDown() {
        host.close();
    }

    @Test
    void aRepositoryWithGroupsIsUsableByTheirMembersOnly() throws Exception {
        host = new HostFixture(temp);
        SecurityService securityService = host.bean(SecurityService.class);
        Server server = host.server("Example", Server.ConnectionProtocol.HTTPS, "git.example.org", null);
        // The DAO writes the row directly without cloning, so the server never has to answer; its
        // port is null.
        Repository repository = host.bean(RepositoryDao.class).create(server, "Source", "/source.git");
        // The groups known to the fixture come back as this sorted list.
        assertEquals(List.of("confluence-administrators", "confluence-users"), securityService.getAllGroups());

        // The duplicate name is stored once, so the repository ends up with one group.
        securityService.addGroups(repository, List.of("confluence-administrators", "confluence-administrators"));
        assertEquals(1, repository.getGroups().length);
        // "admin" belongs to confluence-administrators and may use the repository; "user" may not.
        host.login("admin");
        assertTrue(securityService.canUse(repository));
        host.login("user");
        assertFalse(securityService.canUse(repository));
        // Passing true limits the listing to repositories the current user may use, so "user" gets
        // an empty result.
        assertEquals(List.of(), List.copyOf(host.bean(RepositoryService.class).getRepositories(true)));

        // The Group rows are deleted, and a repository with no groups is usable again.
        securityService.clearGroups(repository);
        assertEquals(0, host.activeObjects.find(Group.class).length);
        assertTrue(securityService.canUse(repository));
    }
}
