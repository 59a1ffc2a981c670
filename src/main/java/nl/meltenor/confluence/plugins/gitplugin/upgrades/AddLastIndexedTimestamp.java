/*
 * Upgrade task that migrates the Repository schema and then sets each stored repository's last
 * indexed timestamp to the last commit timestamp that the VCSRepositoryManager reports for it. The
 * migrate call must come before find and the setters, so that the new column exists when rows are
 * written. Each repository is handled on its own. A failure is logged and the loop moves on, so
 * the closing log line reports how many repositories were found, not how many were saved.
 */
package nl.meltenor.confluence.plugins.gitplugin.upgrades;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.google.common.base.Preconditions;

import java.util.Arrays;

import javax.annotation.Nonnull;

import nl.meltenor.confluence.plugins.gitplugin.core.Repository;
import nl.meltenor.confluence.plugins.gitplugin.git.manager.VCSRepositoryManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddLastIndexedTimestamp implements ActiveObjectsUpgradeTask {
  private static final Logger LOG = LoggerFactory.getLogger(AddLastIndexedTimestamp.class);
  private final VCSRepositoryManager repositoryManager;

  public AddLastIndexedTimestamp(@Nonnull VCSRepositoryManager repositoryManager) {
    this.repositoryManager = Preconditions.checkNotNull(repositoryManager);
  }

  @Override
  public ModelVersion getModelVersion() {
    // Model versions order the upgrade tasks in this package; this one sits between 100500303 and
    // 100500305.
    return ModelVersion.valueOf("100500304");
  }

  @Override
  public void upgrade(ModelVersion modelVersion, ActiveObjects ao) {
    LOG.warn("Starting AddLastIndexedTimestamp upgrade task");

    ao.migrate(Repository.class);

    Repository[] repositories = ao.find(Repository.class);
    LOG.warn("Will update {} repositories", repositories.length);
    Arrays.stream(repositories).forEach(repository -> {
      try {
        // The timestamp is boxed, and whatever the manager returns is stored as is.
        Long lastIndexedTimestamp = repositoryManager.getLastCommitTimeStamp(repository);
        repository.setLastIndexedTimestamp(lastIndexedTimestamp);
        repository.save();
      } catch (Exception e) {
        LOG.error("Unexpected exception while adding lastIndexedCommitId to repository={}", repository.getID(), e);
      }
    });

    LOG.warn("Updated {} repositories", repositories.length);
    LOG.warn("Done with AddLastIndexedTimestamp upgrade task");
  }
}
