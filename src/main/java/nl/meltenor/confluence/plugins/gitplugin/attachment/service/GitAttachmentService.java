/*
 * Contract for turning a repository file into a Confluence attachment and keeping it tracked: add
 * uploads the file and saves its record, update replaces the attachment's content from another
 * commit, and remove deletes both. The ActiveObjects @Transactional annotation on the interface
 * runs these calls inside a transaction.
 */
package nl.meltenor.confluence.plugins.gitplugin.attachment.service;

import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.confluence.core.ContentEntityObject;

import java.io.IOException;
import java.util.Optional;

import nl.meltenor.confluence.plugins.gitplugin.core.GitAttachment;
import nl.meltenor.confluence.plugins.gitplugin.core.Repository;

@Transactional
public interface GitAttachmentService {

    GitAttachment addToContentEntityObject(ContentEntityObject contentEntityObject, Repository repository, String branch, String commitId, String path) throws IOException;

    void updateAttachment(GitAttachment gitAttachment, String commitId) throws IOException;

    Optional<GitAttachment> get(long attachmentId);

    void removeAttachment(GitAttachment gitAttachment);
}
