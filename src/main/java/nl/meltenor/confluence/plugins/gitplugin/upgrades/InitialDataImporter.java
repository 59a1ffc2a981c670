/*
 * Upgrade task that seeds two example repositories, one on a GitHub server and one on a Bitbucket
 * server. It builds server and repository DAOs over the given Active Objects instance and passes
 * them to createExampleRepository. For each example, a server is created only if none exists for
 * that host. A repository record is then created under it, and the VCSRepositoryManager is asked
 * to create the repository itself. An initialization failure for one example is logged and does
 * not stop the other.
 */
package nl.meltenor.confluence.plugins.gitplugin.upgrades;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

import nl.meltenor.confluence.plugins.gitplugin.configuration.dao.ActiveObjectsRepositoryDao;
import nl.meltenor.confluence.plugins.gitplugin.configuration.dao.ActiveObjectsServerDao;
import nl.meltenor.confluence.plugins.gitplugin.configuration.dao.RepositoryDao;
import nl.meltenor.confluence.plugins.gitplugin.configuration.dao.ServerDao;
import nl.meltenor.confluence.plugins.gitplugin.core.Repository;
import nl.meltenor.confluence.plugins.gitplugin.core.Server;
import nl.meltenor.confluence.plugins.gitplugin.core.ServerAuthentication;
import nl.meltenor.confluence.plugins.gitplugin.core.ServerInfo;
import nl.meltenor.confluence.plugins.gitplugin.git.exception.RepositoryInitializationException;
import nl.meltenor.confluence.plugins.gitplugin.git.manager.VCSRepositoryManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InitialDataImporter implements ActiveObjectsUpgradeTask {
  private static final Logger LOG = LoggerFactory.getLogger(ActiveObjectsUpgradeTask.class);
  private final VCSRepositoryManager repositoryManager;

  public InitialDataImporter(@Nonnull VCSRepositoryManager repositoryManager) {
    this.repositoryManager = Preconditions.checkNotNull(repositoryManager);
  }

  @Override
  public ModelVersion getModelVersion() {
    return ModelVersion.valueOf("100500301");
  }

  @Override
  public void upgrade(ModelVersion modelVersion, ActiveObjects activeObjects) {
    ServerDao serverDao = new ActiveObjectsServerDao(activeObjects);
    RepositoryDao repositoryDao = new ActiveObjectsRepositoryDao(activeObjects);

    // The two calls are independent: a skip or failure for the GitHub example leaves the Bitbucket
    // one unaffected.
    createExampleRepository(serverDao, repositoryDao, "GitHub", "github.com", "Git for Confluence reference", "/example-vendor-tools/git-for-confluence-reference.git");
    createExampleRepository(serverDao, repositoryDao, "Bitbucket", "bitbucket.org", "Confluence Git Add-on test repository", "/example-vendor/confluence-git-add-on-test-repository.git");
  }

  private void createExampleRepository(ServerDao serverDao, RepositoryDao repositoryDao, String serverName, String host, String repositoryName, String repositoryPath) {
    // The host is the only check. If a server for github.com already exists, for example from an
    // earlier run, neither a server nor a repository is created for it.
    if (serverDao.getByHost(host).isPresent()) {
      return;
    }

    try {
      // Both examples connect over HTTPS on port 443 with no authentication, so no credentials are
      // stored.
      Server server = serverDao.createServer(serverName, new ServerInfo(Server.ConnectionProtocol.HTTPS, host, 443), new ServerAuthentication(Server.AuthenticationMethod.NO_AUTHENTICATION, null, null, null));
      Repository repository = repositoryDao.create(server, repositoryName, repositoryPath);
      // The server and repository records are written before this call, and the catch below only
      // logs, so those records remain if initialization fails.
      repositoryManager.create(repository);
    }
    catch (RepositoryInitializationException e) {
      LOG.error("Failed to initialize example repositories", e);
    }
  }
}
