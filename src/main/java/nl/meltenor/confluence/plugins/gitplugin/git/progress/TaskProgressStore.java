/*
 * Holds the latest progress snapshot per repository in a concurrent map keyed by repository ID.
 * Progress monitors write to it and callers read it per server. Each begin or update replaces that
 * repository's entry and end removes it, so at most one task per repository is visible at a time.
 */
package nl.meltenor.confluence.plugins.gitplugin.git.progress;

import com.google.common.base.Predicate;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Named;

import nl.meltenor.confluence.plugins.gitplugin.configuration.rest.RestRepository;
import nl.meltenor.confluence.plugins.gitplugin.core.Repository;

@Named
public class TaskProgressStore {

    private final Map<Integer, TaskProgress> progress = new ConcurrentHashMap<Integer, TaskProgress>();

    public void beginTask(Repository repository, String taskName, int totalWork) {
        progress.put(repository.getID(), new TaskProgress(taskName, totalWork, 0, new RestRepository(repository)));
    }

    public void update(Repository repository, String taskName, int completedWork, int totalWork) {
        progress.put(repository.getID(), new TaskProgress(taskName, totalWork, completedWork, new RestRepository(repository)));
    }

    public void end(Repository repository) {
        progress.remove(repository.getID());
    }

    /**
     * Guava's filterValues returns a live view rather than a copy, keeping only entries whose
     * repository belongs to the given server, so it reflects later puts and removes.
     */
    public Map<Integer, TaskProgress> get(final Integer serverId) {
        return Maps.filterValues(progress, new Predicate<TaskProgress>() {
            @Override
            public boolean apply(TaskProgress taskProgress) {
                return serverId.equals(taskProgress.getRepository().getServerId());
            }
        });
    }
}
