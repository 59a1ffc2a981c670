/*
 * Drives RepositoryService against a live Git HTTP server that serves the sample repository. It
 * covers creation with a clone, renaming and moving, archiving together with the health check, and
 * deletion with its groups. setUp records a server for localhost on the HTTP server's port without
 * credentials, and cloning "/git/source.git" works with it. tearDown stops the HTTP server first,
 * then closes the sample repository and the host.
 */
package nl.meltenor.confluence.plugins.gitplugin.configuration.service;

import java.io.File;
import java.net.ServerSocket;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import nl.meltenor.confluence.plugins.gitplugin.configuration.rest.RestRepositoryHealthCheckFailed;
import nl.meltenor.confluence.plugins.gitplugin.core.Group;
import nl.meltenor.confluence.plugins.gitplugin.core.Repository;
import nl.meltenor.confluence.plugins.gitplugin.core.Server;
import nl.meltenor.confluence.plugins.gitplugin.git.exception.RepositoryInitializationException;
import nl.meltenor.confluence.plugins.testing.GitHttpServer;
import nl.meltenor.confluence.plugins.testing.HostFixture;
import nl.meltenor.confluence.plugins.testing.SampleRepository;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RepositoryServiceTest {

    /**
     * A new temporary folder per test keeps the clones of one test from being seen by another.
     */
    @TempDir
    File temp;

    private HostFixture host;
    private SampleRepository source;
    private GitHttpServer http;
    private RepositoryService repositoryService;
    private Server server;

    @BeforeEach
    void setUp() throws Exception {
        host = new HostFixture(new File(temp, "home"));
        source = new SampleRepository(new File(temp, "source"));
        http = new GitHttpServer(source.git.getRepository(), "user", "secret");
        repositoryService = host.bean(RepositoryService.class);
        server = host.server("Local HTTP", Server.ConnectionProtocol.HTTP, "localhost", http.getPort());
    }

    @AfterEach
    void tearDown() throws Exception {
        http.close();
        source.close();
        host.close();
    }

    @Test
    void createsWithItsCloneAndLastCommitTimeAndFindsByNameAndPath() throws Exception {
        // Creating a repository clones it at once and stores the time of its newest commit.
        Repository created = repositoryService.create(server, "Source", "/git/source.git");

        Repository repository = repositoryService.get(created.getID()).get();
        assertTrue(new File(host.clone(repository), "HEAD").isFile());
        // The sample repository's newest commit is at 3_000_000, so that becomes the last indexed
        // timestamp.
        assertEquals(Long.valueOf(3_000_000L), repository.getLastIndexedTimestamp());
        assertFalse(repository.isArchived());
        assertEquals(server, repository.getServer());
        // findByName returns a collection; copying it to a list makes it comparable with List.of.
        assertEquals(List.of(repository), List.copyOf(repositoryService.findByName("Source")));
        assertEquals(List.of(repository), repositoryService.findByPath("/git/source.git"));
        // A path with no match gives an empty list, not null.
        assertEquals(List.of(), repositoryService.findByPath("/git/other.git"));
    }

    @Test
    void updateClonesAgainOnlyForANewPath() throws Exception {
        Repository repository = repositoryService.create(server, "Source", "/git/source.git");
        // An extra file inside the clone shows whether a later update replaced the clone folder.
        File marker = new File(host.clone(repository), "marker");
        assertTrue(marker.createNewFile());
        Date synchronizedAt = repositoryService.get(repository.getID()).get().getLastSynchronized();

        // Only the name changes here, so the clone is kept and the marker survives.
        repositoryService.update(repository, "Renamed", "/git/source.git");
        assertTrue(marker.exists());

        // Date has millisecond resolution, so the pause makes the next synchronization time differ
        // from the one captured above.
        Thread.sleep(5);
        // A new path deletes the clone, clones again from the new path and updates the
        // synchronization time.
        repositoryService.update(repository, "Renamed", "/git/moved.git");
        Repository updated = repositoryService.get(repository.getID()).get();
        assertEquals("Renamed", updated.getName());
        assertEquals("/git/moved.git", updated.getPath());
        assertFalse(marker.exists());
        assertTrue(new File(host.clone(repository), "HEAD").isFile());
        assertNotEquals(synchronizedAt, updated.getLastSynchronized());
    }

    @Test
    void archivingRemovesTheCloneWhichTheHealthCheckFindsAndFixes() throws Exception {
        Repository repository = repositoryService.create(server, "Source", "/git/source.git");
        RepositoryHealthCheckService healthCheck = host.bean(RepositoryHealthCheckService.class);

        // Archiving deletes the clone. The health check skips archived repositories, so check and
        // fix both report nothing and the clone stays gone.
        repositoryService.archive(repository.getID());
        assertTrue(repositoryService.get(repository.getID()).get().isArchived());
        assertFalse(host.clone(repository).exists());
        assertEquals(List.of(), healthCheck.check());
        assertEquals(List.of(), healthCheck.fix());
        assertFalse(host.clone(repository).exists());

        // Unarchiving clears the flag but does not clone again; the clone stays missing until the
        // health check fixes it.
        repositoryService.unarchive(repository.getID());
        assertFalse(repositoryService.get(repository.getID()).get().isArchived());
        assertFalse(host.clone(repository).exists());

        // A repository whose server does not answer is recorded, without a clone.
        int closedPort;
        // Binding port 0 takes a free port, and closing the socket leaves nothing listening there,
        // so connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Server down = host.server("Down", Server.ConnectionProtocol.HTTP, "localhost", closedPort);
        // Creation fails with RepositoryInitializationException for the server that does not
        // answer.
        assertThrows(RepositoryInitializationException.class, () -> repositoryService.create(down, "Unreachable", "/git/source.git"));

        // Both repositories now lack a clone, and they are reported in this order.
        assertEquals(List.of("Source MISSING", "Unreachable MISSING"), describe(healthCheck.check()));
        // The fix clones Source again and reports nothing for it; only Unreachable is reported, as
        // FAILED_TO_FIX.
        assertEquals(List.of("Unreachable FAILED_TO_FIX"), describe(healthCheck.fix()));
        assertTrue(new File(host.clone(repository), "HEAD").isFile());
        // After the fix, only the repository whose server does not answer is still missing.
        assertEquals(List.of("Unreachable MISSING"), describe(healthCheck.check()));
    }

    /**
     * Turns each failure into "name PROBLEM", for example "Source MISSING".
     */
    private static List<String> describe(List<RestRepositoryHealthCheckFailed> failures) {
        return failures.stream().map(failure -> failure.getRepositoryName() + " " + failure.getProblem()).collect(Collectors.toList());
    }

    @Test
    void deleteRemovesTheRowItsGroupsAndTheClone() throws Exception {
        Repository repository = repositoryService.create(server, "Source", "/git/source.git");
        // Adding a group creates a Group row tied to the repository.
        host.bean(SecurityService.class).addGroups(repository, List.of("confluence-users"));

        repositoryService.delete(repository.getID());

        assertFalse(repositoryService.get(repository.getID()).isPresent());
        // No Group rows remain anywhere in the table, so the delete removed the repository's
        // groups as well as its own row.
        assertEquals(0, host.activeObjects.find(Group.class).length);
        assertFalse(host.clone(repository).exists());
    }
}
