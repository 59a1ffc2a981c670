/*
 * Upgrade task that migrates the GitAttachment schema and then, inside one Active Objects
 * transaction, resolves a commit ID for every attachment. For each one it asks the
 * VCSRepositoryManager for the details of the attachment's file at its repository, branch, stored
 * commit ID and path. It then stores the commit ID those details report. Branch-not-found and I/O
 * failures are logged per attachment and the loop continues, leaving that attachment's commit ID
 * unchanged. Other exceptions are not caught here and leave the callback.
 */
package nl.meltenor.confluence.plugins.gitplugin.upgrades;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.google.common.base.Preconditions;

import java.io.IOException;

import javax.annotation.Nonnull;

import nl.meltenor.confluence.plugins.gitplugin.core.GitAttachment;
import nl.meltenor.confluence.plugins.gitplugin.exceptions.BranchNotFoundException;
import nl.meltenor.confluence.plugins.gitplugin.git.FileDetails;
import nl.meltenor.confluence.plugins.gitplugin.git.manager.VCSRepositoryManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GitAttachmentAddCommitIdTask implements ActiveObjectsUpgradeTask {
  private static final Logger LOG = LoggerFactory.getLogger(GitAttachmentAddCommitIdTask.class);
  private final VCSRepositoryManager repositoryManager;

  public GitAttachmentAddCommitIdTask(@Nonnull VCSRepositoryManager repositoryManager) {
    this.repositoryManager = Preconditions.checkNotNull(repositoryManager);
  }

  @Override
  public ModelVersion getModelVersion() {
    return ModelVersion.valueOf("100500302");
  }

  @Override
  public void upgrade(ModelVersion currentVersion, final ActiveObjects ao) {
    LOG.info("Starting Git Attachment 'Commit ID' migration");

    // Running migrate, find and every save inside this one callback groups the whole migration
    // into a single transaction.
    ao.executeInTransaction(new TransactionCallback<Object>() {
      @Override
      public Object doInTransaction() {
        ao.migrate(GitAttachment.class);
        GitAttachment[] gitAttachments = ao.find(GitAttachment.class);

        for (GitAttachment gitAttachment : gitAttachments) {
          try {
            // The branch read here was filled in by GitAttachmentBranchUpgradeTask, whose lower
            // model version, 100500300, makes it run first. The details returned carry a commit ID
            // object, and only its name is stored.
            FileDetails fileDetails = repositoryManager.getFileDetails(gitAttachment.getRepository(), gitAttachment.getBranch(), gitAttachment.getCommitId(), gitAttachment.getFilePath());
            // Store the commit ID as resolved from the repository
            gitAttachment.setCommitId(fileDetails.getCommitId().getName());
            gitAttachment.save();
            LOG.info("Updated Git Attachment: " + gitAttachment.getID());
          }
          catch (BranchNotFoundException | IOException e) {
            LOG.error("Failed to add commit ID to Git Attachment: " + gitAttachment.getID(), e);
          }
        }

        // The callback's result is not used, so null is returned.
        return null;
      }
    });
  }
}
