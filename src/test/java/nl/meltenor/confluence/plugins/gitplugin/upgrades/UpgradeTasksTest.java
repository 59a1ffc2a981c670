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
        List<ActiveObjectsUpgradeTask> tasks = Stream.of(RemoveUniqueConstraintOnServer.class, AddRepositoryArchiving.class,
                AddLastIndexedTimestamp.class, CreateLocalGitServerTask.class, GitAttachmentAddCommitIdTask.class,
                InitialDataImporter.class, GitAttachmentBranchUpgradeTask.class)
            .map(host::create)
            .collect(Collectors.toList());

        host.activeObjects.upgrade(tasks);
        host.activeObjects.upgrade(tasks);

        Server[] servers = host.activeObjects.find(Server.class);
        assertEquals(List.of("GitHub github.com HTTPS", "Bitbucket bitbucket.org HTTPS", "Local server / FILE"),
            Arrays.stream(servers).map(server -> server.getName() + " " + server.getHost() + " " + server.getConnectionProtocol()).collect(Collectors.toList()));
        // The example clones fail against this machine, the records stay.
        assertEquals(List.of("/example-vendor-tools/git-for-confluence-reference.git", "/example-vendor/confluence-git-add-on-test-repository.git"),
            Arrays.stream(host.activeObjects.find(Repository.class)).map(Repository::getPath).collect(Collectors.toList()));
        assertEquals(List.of(RestRepositoryHealthCheckFailed.Problem.MISSING, RestRepositoryHealthCheckFailed.Problem.MISSING),
            host.bean(RepositoryHealthCheckService.class).check().stream().map(RestRepositoryHealthCheckFailed::getProblem).collect(Collectors.toList()));
    }
}
