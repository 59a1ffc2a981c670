/*
 * Immutable snapshot of one repository's running Git task, with its name, total work units and
 * completed work units, serialized through JAXB getters for REST output. TaskProgressStore creates
 * a fresh instance on every begin and update instead of changing an existing one.
 */
package nl.meltenor.confluence.plugins.gitplugin.git.progress;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import nl.meltenor.confluence.plugins.gitplugin.configuration.rest.RestRepository;

@XmlRootElement
public class TaskProgress {
    private final String task;
    private final int totalWork;
    private final int completedWork;
    private final RestRepository repository;

    /**
     * The repository is checked for null at runtime, but the task name is only annotated, so a
     * null name is stored as given.
     */
    public TaskProgress(@Nonnull String task, int totalWork, int completedWork, RestRepository repository) {
        this.repository = Preconditions.checkNotNull(repository);
        this.task = task;
        this.totalWork = totalWork;
        this.completedWork = completedWork;
    }

    @XmlElement
    public String getTask() {
        return task;
    }

    @XmlElement
    public int getTotalWork() {
        return totalWork;
    }

    @XmlElement
    public int getCompletedWork() {
        return completedWork;
    }


    @XmlElement
    public RestRepository getRepository() {
        return repository;
    }
}
