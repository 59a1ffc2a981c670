/*
 * Passes JGit progress callbacks for one repository on to the shared TaskProgressStore. beginTask
 * records the task name and total and resets the counter, update adds each reported increment and
 * republishes the running total, and endTask drops the repository's entry. beginTask must come
 * before update, otherwise the published task name is null.
 */
package nl.meltenor.confluence.plugins.gitplugin.git.progress;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

import nl.meltenor.confluence.plugins.gitplugin.core.Repository;

import org.eclipse.jgit.lib.EmptyProgressMonitor;

public class TaskProgressMonitor extends EmptyProgressMonitor {
    private final Repository repository;

    private final TaskProgressStore taskProgressStore;
    private String currentTask;
    private int totalWork;
    private int completedWork = 0;

    public TaskProgressMonitor(@Nonnull Repository repository, @Nonnull TaskProgressStore taskProgressStore) {
        this.repository = Preconditions.checkNotNull(repository);
        this.taskProgressStore = Preconditions.checkNotNull(taskProgressStore);
    }

    @Override
    public void beginTask(String currentTask, int totalWork) {
        this.currentTask = currentTask;
        this.totalWork = totalWork;
        this.completedWork = 0;

        taskProgressStore.beginTask(repository, currentTask, totalWork);
    }

    @Override
    public void endTask() {
        taskProgressStore.end(repository);
    }

    @Override
    public void update(int completed) {
        // JGit reports completed units as increments, so they are summed here; for example,
        // updates of 5 then 3 against a total of 20 publish 5/20 and then 8/20.
        this.completedWork += completed;
        taskProgressStore.update(repository, currentTask, completedWork, totalWork);
    }
}
