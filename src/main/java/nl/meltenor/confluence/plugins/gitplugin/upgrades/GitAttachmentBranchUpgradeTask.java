/*
 * Upgrade task that migrates the GitAttachment schema and then, in a single Active Objects
 * transaction, sets the branch of every existing attachment to "master". It has the lowest model
 * version in this package, so it fills in branches before GitAttachmentAddCommitIdTask reads them.
 */
package nl.meltenor.confluence.plugins.gitplugin.upgrades;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.atlassian.sal.api.transaction.TransactionCallback;

import nl.meltenor.confluence.plugins.gitplugin.core.GitAttachment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GitAttachmentBranchUpgradeTask implements ActiveObjectsUpgradeTask {
  private static final String DEFAULT_BRANCH = "master";
  private static final Logger LOG = LoggerFactory.getLogger(GitAttachmentBranchUpgradeTask.class);

  @Override
  public ModelVersion getModelVersion() {
    return ModelVersion.valueOf("100500300");
  }

  @Override
  public void upgrade(ModelVersion currentVersion, final ActiveObjects ao) {
    LOG.info("Starting Git Attachment 'Branch' migration");

    ao.executeInTransaction(new TransactionCallback<Object>() {
      @Override
      public Object doInTransaction() {
        ao.migrate(GitAttachment.class);
        GitAttachment[] gitAttachments = ao.find(GitAttachment.class);

        for (GitAttachment gitAttachment : gitAttachments) {
          // Overwrites the branch on every row; no existing value is checked first.
          gitAttachment.setBranch(DEFAULT_BRANCH);
          gitAttachment.save();
          LOG.info("Updated Git Attachment: " + gitAttachment.getID());
        }

        return null;
      }
    });
  }
}
