/*
 * Upgrade task that registers one server entry named 'Local server', using the FILE protocol
 * rooted at "/" with no authentication. It writes through an ActiveObjectsServerDao built on the
 * Active Objects instance passed to upgrade. On a clustered Confluence instance it logs a warning
 * and returns without creating anything, because file-based servers are not supported there.
 * Unlike most tasks in this package, it does not call migrate itself.
 */
package nl.meltenor.confluence.plugins.gitplugin.upgrades;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.atlassian.confluence.cluster.ClusterManager;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

import nl.meltenor.confluence.plugins.gitplugin.configuration.dao.ActiveObjectsServerDao;
import nl.meltenor.confluence.plugins.gitplugin.configuration.dao.ServerDao;
import nl.meltenor.confluence.plugins.gitplugin.core.Server;
import nl.meltenor.confluence.plugins.gitplugin.core.ServerAuthentication;
import nl.meltenor.confluence.plugins.gitplugin.core.ServerInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateLocalGitServerTask implements ActiveObjectsUpgradeTask {
  private static final Logger LOG = LoggerFactory.getLogger(CreateLocalGitServerTask.class);
  private final ClusterManager clusterManager;

  public CreateLocalGitServerTask(@Nonnull ClusterManager clusterManager) {
    this.clusterManager = Preconditions.checkNotNull(clusterManager);
  }

  @Override
  public ModelVersion getModelVersion() {
    return ModelVersion.valueOf("100500303");
  }

  @Override
  public void upgrade(ModelVersion modelVersion, ActiveObjects activeObjects) {
    LOG.info("Starting Git 'Local server' migration");

    // The cluster check runs first, so no server row is ever written on a clustered instance.
    if (clusterManager.isClustered()) {
      LOG.warn("'File' based Git servers are not supported on clustered Confluence instances. Aborting Git 'Local server' migration");
      return;
    }

    ServerDao serverDao = new ActiveObjectsServerDao(activeObjects);
    // Passes null as the third argument, where the HTTPS servers in InitialDataImporter pass port
    // 443.
    ServerInfo serverInfo = new ServerInfo(Server.ConnectionProtocol.FILE, "/", null);
    // No lookup for an existing server is made here, unlike createExampleRepository in
    // InitialDataImporter, which skips hosts that already exist.
    serverDao.createServer("Local server", serverInfo, new ServerAuthentication(Server.AuthenticationMethod.NO_AUTHENTICATION, null, null, null));
  }
}
