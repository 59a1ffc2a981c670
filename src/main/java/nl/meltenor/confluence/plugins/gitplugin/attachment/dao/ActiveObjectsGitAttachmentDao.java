/*
 * Stores, finds, updates and deletes GitAttachment records through ActiveObjects, each record
 * tying a Confluence attachment id to the repository, branch, file path and commit it came from.
 * save creates a row from its arguments, get finds it again by attachment id, update writes back
 * fields a caller changed on the entity, and delete removes the row.
 */
package nl.meltenor.confluence.plugins.gitplugin.attachment.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import static com.google.common.base.Preconditions.checkNotNull;

import java.util.Optional;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.DBParam;
import net.java.ao.Query;

import nl.meltenor.confluence.plugins.gitplugin.core.GitAttachment;
import nl.meltenor.confluence.plugins.gitplugin.core.Repository;

@Named
public class ActiveObjectsGitAttachmentDao implements GitAttachmentDao {

    private final ActiveObjects activeObjects;

    @Inject
    public ActiveObjectsGitAttachmentDao(@ComponentImport ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    @Override
    public GitAttachment save(@Nonnull Repository repository, @Nonnull String branch, long attachmentId,
                              @Nonnull String filePath, @Nonnull String commitId) {
        checkNotNull(repository);
        checkNotNull(branch);
        checkNotNull(attachmentId);
        checkNotNull(filePath);
        checkNotNull(commitId);

        // Each DBParam names a column and gives its value, so the row is inserted with all five
        // fields set on creation; the repository is passed as the entity and stored as its
        // reference.
        final GitAttachment gitAttachment = activeObjects
            .create(GitAttachment.class,
                    new DBParam("REPOSITORY_ID", repository),
                    new DBParam("BRANCH", branch),
                    new DBParam("ATTACHMENT_ID", attachmentId),
                    new DBParam("FILE_PATH", filePath),
                    new DBParam("COMMIT_ID", commitId));

        // Writes any pending field changes of the new entity before it is handed back.
        gitAttachment.save();
        return gitAttachment;
    }

    @Override
    public void update(GitAttachment gitAttachment) {
        // Only persists what the caller already changed through the entity's setters, such as a
        // new commit id; nothing is looked up again here.
        gitAttachment.save();
    }

    @Override
    public Optional<GitAttachment> get(long attachmentId) {
        checkNotNull(attachmentId);

        // limit(1) returns at most one row, so if several records shared an attachment id only one
        // of them would come back.
        final GitAttachment[] gitAttachments = activeObjects
            .find(GitAttachment.class,
                Query.select()
                    .where("ATTACHMENT_ID = ?", attachmentId)
                    .limit(1));

        if (gitAttachments.length == 1) {
            return Optional.of(gitAttachments[0]);
        }

        // An unknown attachment id gives an empty Optional, never null.
        return Optional.empty();
    }

    @Override
    public void delete(@Nonnull GitAttachment gitAttachment) {
        checkNotNull(gitAttachment);

        activeObjects.delete(gitAttachment);
    }

}
