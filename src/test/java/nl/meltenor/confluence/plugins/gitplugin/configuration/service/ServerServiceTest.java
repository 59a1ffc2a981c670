/*
 * Covers ServerService. It tests creating, updating, finding by id and host, how the password is
 * stored, and how a masked password sent back by a client is handled before an update. It also
 * checks that the validator refuses FILE servers and the service will not update or delete them,
 * and that deleting a server takes its repositories and clone folder with it. Each test gets a new
 * host under temp/home.
 */
package nl.meltenor.confluence.plugins.gitplugin.configuration.service;

import java.io.File;
import java.util.Base64;
import java.util.List;

import net.java.ao.Query;

import nl.meltenor.confluence.plugins.gitplugin.configuration.rest.AddServer;
import nl.meltenor.confluence.plugins.gitplugin.configuration.rest.RestServer;
import nl.meltenor.confluence.plugins.gitplugin.core.Repository;
import nl.meltenor.confluence.plugins.gitplugin.core.Server;
import nl.meltenor.confluence.plugins.gitplugin.core.ServerAuthentication;
import nl.meltenor.confluence.plugins.gitplugin.core.ServerInfo;
import nl.meltenor.confluence.plugins.gitplugin.exceptions.ConstraintViolationException;
import nl.meltenor.confluence.plugins.gitplugin.exceptions.GitAddonException;
import nl.meltenor.confluence.plugins.gitplugin.exceptions.ValidationError;
import nl.meltenor.confluence.plugins.gitplugin.validation.ServerValidator;
import nl.meltenor.confluence.plugins.testing.GitHttpServer;
import nl.meltenor.confluence.plugins.testing.HostFixture;
import nl.meltenor.confluence.plugins.testing.SampleRepository;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ServerServiceTest {

    @TempDir
    File temp;

    private HostFixture host;
    private ServerService serverService;

    @BeforeEach
    void setUp() {
        host = new HostFixture(new File(temp, "home"));
        serverService = host.bean(ServerService.class);
    }

    @AfterEach
    void tearDown() {
        host.close();
    }

    /**
     * Builds username and password authentication for user "ann" with the given password.
     */
    private static ServerAuthentication password(String password) {
        return new ServerAuthentication(Server.AuthenticationMethod.USERNAME_PASSWORD, null, "ann", password);
    }

    @Test
    void createsUpdatesKeepingAMaskedPasswordOutAndFindsByHost() {
        // A null port leaves the port unset.
        Server created = serverService.createServer("Example", new ServerInfo(Server.ConnectionProtocol.HTTPS, "git.example.org", null), password("secret"));

        Server server = serverService.get(created.getID()).get();
        assertEquals("Example", server.getName());
        assertEquals(Server.ConnectionProtocol.HTTPS, server.getConnectionProtocol());
        // The service hands back the password as plain text.
        assertEquals("secret", server.getPassword());
        String encoded = Base64.getEncoder().encodeToString("secret".getBytes());
        // The PASSWORD column holds the Base64 form of the password's bytes. Exactly one row
        // matches it, so the plain text itself is not what is stored.
        assertEquals(1, host.activeObjects.find(Server.class, Query.select().where("PASSWORD = ?", encoded)).length);

        // A client sends back the masked password it was shown; the resource puts the stored one in its place.
        AddServer edited = new AddServer("Renamed", new ServerInfo(Server.ConnectionProtocol.HTTP, "git.example.com", 8080),
            new RestServer(server).getServerAuthentication());
        // RestServer masks the password it exposes, so the authentication copied from it carries
        // the mask.
        assertTrue(edited.hasMaskedPassword());
        edited.getServerAuthentication().setPassword(server.getPassword());
        // The update replaces the name, protocol, host and port in one call.
        serverService.update(server, edited.getName(), edited.getServerInfo(), edited.getServerAuthentication());

        Server updated = serverService.get(created.getID()).get();
        assertEquals("Renamed", updated.getName());
        assertEquals(Integer.valueOf(8080), updated.getPort());
        assertEquals("secret", updated.getPassword());
        // Lookup by host follows the update: the new host finds the server and the old one no
        // longer does.
        assertEquals(updated, serverService.getByHost("git.example.com").get());
        assertFalse(serverService.getByHost("git.example.org").isPresent());
    }

    @Test
    void refusesFileServers() {
        AddServer local = new AddServer("Local", new ServerInfo(Server.ConnectionProtocol.FILE, "localhost", null),
            new ServerAuthentication(Server.AuthenticationMethod.NO_AUTHENTICATION, null, null, null));
        // The validator refuses FILE for new servers with exactly one error, on the "serverInfo"
        // field.
        ConstraintViolationException refused = assertThrows(ConstraintViolationException.class,
            () -> host.bean(ServerValidator.class).validateForSave(local));
        assertEquals(List.of(new ValidationError("serverInfo", "This protocol cannot be used for a new server.")),
            List.copyOf(refused.getValidationErrors().getValidationErrors()));

        // The service itself still creates a FILE server, but updating or deleting one throws
        // GitAddonException. The name check below shows the failed update changed nothing.
        Server file = serverService.createServer("Local", local.getServerInfo(), local.getServerAuthentication());
        assertThrows(GitAddonException.class, () -> serverService.update(file, "Other", local.getServerInfo(), local.getServerAuthentication()));
        assertThrows(GitAddonException.class, () -> serverService.delete(file));
        assertEquals("Local", serverService.get(file.getID()).get().getName());
    }

    @Test
    void deleteRemovesTheServersRepositoriesAndFolder() throws Exception {
        // Try-with-resources closes the HTTP server first, then the sample repository.
        try (SampleRepository source = new SampleRepository(new File(temp, "source"));
             GitHttpServer http = new GitHttpServer(source.git.getRepository(), "user", "secret")) {
            Server server = serverService.createServer("Local HTTP", new ServerInfo(Server.ConnectionProtocol.HTTP, "localhost", http.getPort()),
                new ServerAuthentication(Server.AuthenticationMethod.NO_AUTHENTICATION, null, null, null));
            Repository repository = host.bean(RepositoryService.class).create(server, "Source", "/git/source.git");
            assertTrue(host.clone(repository).isDirectory());

            // The server is reloaded by id before deleting it.
            serverService.delete(serverService.get(server.getID()).get());

            assertFalse(serverService.get(server.getID()).isPresent());
            assertFalse(host.bean(RepositoryService.class).get(repository.getID()).isPresent());
            // The parent of the clone is the repository's own folder, and the delete removed that
            // folder too.
            assertFalse(host.clone(repository).getParentFile().exists());
        }
    }
}
