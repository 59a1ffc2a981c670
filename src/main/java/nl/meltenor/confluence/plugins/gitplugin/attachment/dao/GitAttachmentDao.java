/*
 * Persistence contract for GitAttachment records, which link a Confluence attachment id to a
 * repository, branch, file path and commit; get looks them up by that attachment id.
 */
package nl.meltenor.confluence.plugins.gitplugin.attachment.dao;

import java.util.Optional;

import nl.meltenor.confluence.plugins.gitplugin.core.GitAttachment;
import nl.meltenor.confluence.plugins.gitplugin.core.Repository;

public interface GitAttachmentDao {

    GitAttachment save(Repository repository, String branch, long attachmentId, String filePath, String commitId);

    void update(GitAttachment gitAttachment);

    Optional<GitAttachment> get(long attachmentId);

    void delete(GitAttachment gitAttachment);

}
