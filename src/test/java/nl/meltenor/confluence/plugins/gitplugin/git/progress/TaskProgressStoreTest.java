/*
 * Checks that TaskProgressStore keeps progress grouped by server id, then by repository id, as a
 * TaskProgressMonitor reports it. The monitor forwards beginTask, update and endTask to the store
 * it was built with. get(serverId) is how the progress is read back. An ended task leaves nothing
 * behind. The store must also let a reader walk a server's progress while another task begins.
 */
package nl.meltenor.confluence.plugins.gitplugin.git.progress;

import java.util.Map;

import nl.meltenor.confluence.plugins.gitplugin.core.Repository;
import nl.meltenor.confluence.plugins.gitplugin.core.Server;

import org.junit.jupiter.api.Test;

import static nl.meltenor.confluence.plugins.testing.TestEntities.repository;
import static nl.meltenor.confluence.plugins.testing.TestEntities.server;
import static org.junit.jupiter.api.Assertions.assertEquals;

class TaskProgressStoreTest {

    /**
     * One repository under server 200 shows up only under that server while its task runs, and
     * disappears once the task ends.
     */
    @Test
    void keepsTheRunningTaskOfEachRepositoryByServerUntilItEnds() {
        TaskProgressStore store = new TaskProgressStore();
        // Server ids above 127 are not cached Integers, so they must be compared by value.
        Repository repository = repository(300, server(200, Server.ConnectionProtocol.HTTPS, "git.example.org", null), "/source.git");
        TaskProgressMonitor monitor = new TaskProgressMonitor(repository, store);

        monitor.beginTask("Receiving objects", 10);
        // Updates add up rather than replace, so 3 then 4 give 7 of the 10 units.
        monitor.update(3);
        monitor.update(4);

        Map<Integer, TaskProgress> progress = store.get(200);
        assertEquals(1, progress.size());
        assertEquals("Receiving objects 7/10", progress.get(300).getTask() + " " + progress.get(300).getCompletedWork() + "/" + progress.get(300).getTotalWork());
        // A server with no running task gives an empty map, not null.
        assertEquals(Map.of(), store.get(201));

        monitor.endTask();
        // endTask removes the repository's entry, which leaves server 200 with an empty map.
        assertEquals(Map.of(), store.get(200));
    }

    /**
     * beginTask on the same server inside forEach over what get returned must not throw.
     */
    @Test
    void aReaderWalksTheProgressWhileTheJobBeginsAnotherTask() {
        TaskProgressStore store = new TaskProgressStore();
        Server server = server(200, Server.ConnectionProtocol.HTTPS, "git.example.org", null);
        store.beginTask(repository(300, server, "/first.git"), "Receiving objects", 10);
        store.beginTask(repository(302, server, "/third.git"), "Receiving objects", 10);

        store.get(200).forEach((id, progress) -> store.beginTask(repository(301, server, "/second.git"), "Receiving objects", 10));

        // The repository added during the walk is kept next to the two that were there, so there
        // are three.
        assertEquals(3, store.get(200).size());
    }
}
