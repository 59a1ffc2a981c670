/*
 * Upgrade task that migrates the Repository schema and then explicitly sets the archived flag to
 * false on every existing repository, so rows that predate the flag start out as not archived. No
 * exception is caught inside the loop, so an exception thrown while saving one repository ends the
 * loop and leaves the remaining rows unchanged.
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

public class AddRepositoryArchiving implements ActiveObjectsUpgradeTask {
  private static final Logger LOG = LoggerFactory.getLogger(AddRepositoryArchiving.class);
  private final VCSRepositoryManager repositoryManager;

  public AddRepositoryArchiving(@Nonnull VCSRepositoryManager repositoryManager) {
    this.repositoryManager = Preconditions.checkNotNull(repositoryManager);
  }

  @Override
  public ModelVersion getModelVersion() {
    return ModelVersion.valueOf("100500305");
  }

  @Override
  public void upgrade(ModelVersion modelVersion, ActiveObjects ao) {
    LOG.warn("Starting AddRepositoryArchiving upgrade task");

    ao.migrate(Repository.class);

    Repository[] repositories = ao.find(Repository.class);
    LOG.warn("Will update {} repositories", repositories.length);
    Arrays.stream(repositories).forEach(repository -> {
      // Writing false for every row gives all pre-existing repositories the same defined starting
      // value.
      repository.setArchived(false);
      repository.save();
    });

    LOG.warn("Updated {} repositories", repositories.length);
    LOG.warn("Done with AddRepositoryArchiving upgrade task");
  }
}
