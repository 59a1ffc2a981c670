/*
 * Upgrade task whose only work, between two log lines, is an Active Objects migrate of the Server
 * entity, which brings its table schema in line with the current Server definition. At 100500306
 * it has the highest model version in this package, so it runs after every other task here.
 */
package nl.meltenor.confluence.plugins.gitplugin.upgrades;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;

import nl.meltenor.confluence.plugins.gitplugin.core.Server;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoveUniqueConstraintOnServer implements ActiveObjectsUpgradeTask {
  private static final Logger LOG = LoggerFactory.getLogger(RemoveUniqueConstraintOnServer.class);

  @Override
  public ModelVersion getModelVersion() {
    return ModelVersion.valueOf("100500306");
  }

  @Override
  public void upgrade(ModelVersion modelVersion, ActiveObjects activeObjects) {
    LOG.warn("Removing constraint from server host name");

    activeObjects.migrate(
        Server.class);

    LOG.warn("Constraint removed");
  }
}
