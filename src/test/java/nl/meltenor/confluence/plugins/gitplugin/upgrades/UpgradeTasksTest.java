/*
 * Runs the plug-in's ActiveObjects upgrade tasks against a fresh HostFixture database and checks
 * the rows they leave. Each test makes its own fixture, which tearDown closes. The first test runs
 * all seven tasks twice and expects no duplicates from the second run. The second test inserts a
 * repository row that predates two columns and checks the values the two column tasks give it.
 */
package nl.meltenor.confluence.plugins.gitplugin.upgrades;

import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import nl.meltenor.confluence.plugins.gitplugin.configuration.rest.RestRepositoryHealthCheckFailed;
import nl.meltenor.confluence.plugins.gitplugin.configuration.service.RepositoryHealthCheckService;
import nl.meltenor.confluence.plugins.gitplugin.core.Repository;
import nl.meltenor.confluence.plugins.gitplugin.core.Server;
import nl.meltenor.confluence.plugins.testing.HostFixture;
import nl.meltenor.confluence.plugins.testing.SampleRepository;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

class UpgradeTasksTest {

    @TempDir
    File temp;

    private HostFixture host;

    @AfterEach
    void tearDown() {
        host.close();
    }

    @Test
    void runOnceInVersionOrderOnANewDatabase() {
        host = new HostFixture(temp);
        // host::create builds each task through Spring, so each task gets the plug-in's beans
        // injected as the host would supply them.
        List<ActiveObjectsUpgradeTask> tasks = Stream.of(RemoveUniqueConstraintOnServer.class, AddRepositoryArchiving.class,
                AddLastIndexedTimestamp.class, CreateLocalGitServerTask.class, GitAttachmentAddCommitIdTask.class,
                InitialDataImporter.class, GitAttachmentBranchUpgradeTask.class)
            .map(host::create)
            .collect(Collectors.toList());

        host.activeObjects.upgrade(tasks);
        // The second run must add nothing, because a duplicate server or repository would break
        // the exact lists below.
        host.activeObjects.upgrade(tasks);

        Server[] servers = host.activeObjects.find(Server.class);
        // The three servers are listed in the order find returns them. The local one has host "/"
        // and protocol FILE, so it reads "Local server / FILE".
        assertEquals(List.of("GitHub github.com HTTPS", "Bitbucket bitbucket.org HTTPS", "Local server / FILE"),
            Arrays.stream(servers).map(server -> server.getName() + " " + server.getHost() + " " + server.getConnectionProtocol()).collect(Collectors.toList()));
        // The example clones fail against this machine, the records stay.
        assertEquals(List.of("/example-vendor-tools/git-for-confluence-reference.git", "/example-vendor/confluence-git-add-on-test-repository.git"),
            Arrays.stream(host.activeObjects.find(Repository.class)).map(Repository::getPath).collect(Collectors.toList()));
        // The health check reports both example repositories as MISSING, which matches the failed
        // clones.
        assertEquals(List.of(RestRepositoryHealthCheckFailed.Problem.MISSING, RestRepositoryHealthCheckFailed.Problem.MISSING),
            host.bean(RepositoryHealthCheckService.class).check().stream().map(RestRepositoryHealthCheckFailed::getProblem).collect(Collectors.toList()));
    }

    @Test
    void fillTheArchivedFlagAndLastIndexedTimeOfExistingRepositories() throws Exception {
        host = new HostFixture(new File(temp, "home"));
        try (SampleRepository source = new SampleRepository(new File(temp, "repositories/source"))) {
            Server local = host.server("Local", Server.ConnectionProtocol.FILE, new File(temp, "repositories").getPath(), null);
            // A row from before both columns.
            host.activeObjects.create(Repository.class, new DBParam("SERVER_ID", local), new DBParam("NAME", "Source"), new DBParam("PATH", "/source"));

            // Only the two column tasks run here, on a database where the row already exists.
            host.activeObjects.upgrade(List.of(host.create(AddRepositoryArchiving.class), host.create(AddLastIndexedTimestamp.class)));

            // ARCHIVED gets false, and LAST_INDEXED_TIMESTAMP gets 3_000_000 ms. That is the
            // commit time of "Update readme" (second 3000 × 1000), the newest commit on main.
            assertEquals(1, host.activeObjects.find(Repository.class,
                Query.select().where("ARCHIVED = ? AND LAST_INDEXED_TIMESTAMP = ?", false, 3_000_000L)).length);
        }
    }
}
