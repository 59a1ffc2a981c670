/*
 * Turns a file from a repository into a Confluence attachment and keeps the two linked through a
 * GitAttachment record. Adding fetches the file's details, copies its contents to a temporary
 * file, uploads it under a name built from the file name, branch and a hash, then saves a record
 * with the resolved commit. Updating fetches the file at another commit and saves it as a new
 * version of the existing attachment, then stores the new commit id. Removing deletes the
 * Confluence attachment if it still exists and always deletes the record.
 */
package nl.meltenor.confluence.plugins.gitplugin.attachment.service;

import com.atlassian.confluence.api.model.content.AttachmentUpload;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.pagination.PageResponse;
import com.atlassian.confluence.api.service.content.AttachmentService;
import com.atlassian.confluence.api.service.exceptions.ServiceException;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.google.common.collect.Lists;

import static com.google.common.base.Preconditions.checkNotNull;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Named;

import nl.meltenor.confluence.plugins.gitplugin.GitFileLocationFormatter;
import nl.meltenor.confluence.plugins.gitplugin.attachment.dao.GitAttachmentDao;
import nl.meltenor.confluence.plugins.gitplugin.core.GitAttachment;
import nl.meltenor.confluence.plugins.gitplugin.core.Repository;
import nl.meltenor.confluence.plugins.gitplugin.git.FileDetails;
import nl.meltenor.confluence.plugins.gitplugin.git.manager.GitRepositoryManager;
import nl.meltenor.confluence.plugins.gitplugin.git.manager.VCSRepositoryManager;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.tika.Tika;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class GitAttachmentServiceImpl implements GitAttachmentService {


    private static final Logger LOG = LoggerFactory.getLogger(GitAttachmentServiceImpl.class);

    /**
     * Attachment comments longer than this are cut to this length by shortenString.
     */
    private static final int MAX_ATTACHMENT_COMMENT_LENGTH = 254;

    private final GitAttachmentDao gitAttachmentDao;
    /**
     * attachmentManager reads, versions and removes existing attachments, while attachmentService
     * is used only for the first upload.
     */
    private final AttachmentManager attachmentManager;
    private final AttachmentService attachmentService;
    private final VCSRepositoryManager repositoryManager;
    /**
     * Used only to normalize the branch name before it is stored and put into file names.
     */
    private final GitRepositoryManager gitRepositoryManager;
    private final I18nResolver i18nResolver;
    /**
     * Detects the media type from the generated file name alone; the file's contents are not
     * inspected.
     */
    private final Tika tika;


    @Inject
    public GitAttachmentServiceImpl(GitAttachmentDao gitAttachmentDao,
                                    @ComponentImport AttachmentManager attachmentManager,
                                    VCSRepositoryManager repositoryManager,
                                    @ComponentImport I18nResolver i18nResolver,
                                    GitRepositoryManager gitRepositoryManager,
                                    @ComponentImport AttachmentService attachmentService) {
        this.attachmentService = checkNotNull(attachmentService);
        this.gitAttachmentDao = checkNotNull(gitAttachmentDao);
        this.attachmentManager = checkNotNull(attachmentManager);
        this.repositoryManager = checkNotNull(repositoryManager);
        this.gitRepositoryManager = checkNotNull(gitRepositoryManager);
        this.i18nResolver = checkNotNull(i18nResolver);
        this.tika = new Tika();
    }

    @Override
    public GitAttachment addToContentEntityObject(ContentEntityObject contentEntityObject, Repository repository, String branch, String commitId, String path) throws IOException {
        checkNotNull(contentEntityObject);
        checkNotNull(repository);
        checkNotNull(path);

        // Fetched with the branch as the caller gave it; the normalized branch is used only
        // afterwards.
        final FileDetails fileDetails = repositoryManager.getFileDetails(repository, branch, commitId, path);

        // The localized comment is given the formatted file location and the branch, then
        // shortened to 254 characters.
        String attachmentComment = GeneralUtil.shortenString(
            i18nResolver.getText("gitplugin.attachment.description", GitFileLocationFormatter.format(repository, path), branch),
            MAX_ATTACHMENT_COMMENT_LENGTH);

        // AttachmentUpload takes a File, so the stream is first copied to disk; deleteOnExit only
        // backs up the delete in the finally block below.
        File file = File.createTempFile("attachment-", ".tmp");
        file.deleteOnExit();
        try (InputStream fileContents = fileDetails.getFileContents()) {
            // REPLACE_EXISTING is needed because createTempFile has already created the empty
            // file, and Files.copy would otherwise fail on it.
            Files.copy(fileContents, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }

        branch = gitRepositoryManager.normalizeRef(branch);
        String filename = generateUniqueFilename(repository, branch, path);

        AttachmentUpload attachmentUpload = new AttachmentUpload(file, filename, tika.detect(filename), attachmentComment, false);

        try {
            // One upload is sent, so the first result is taken as the new attachment and its id
            // becomes the record's key.
            PageResponse<Content> result = attachmentService.addAttachments(contentEntityObject.getContentId(), Lists.newArrayList(attachmentUpload));

            return gitAttachmentDao.save(
                    repository,
                    branch,
                    result.getResults().get(0).getId().asLong(),
                    path,
                    fileDetails.getCommitId().getName());
        } catch (ServiceException e) {
            LOG.error("Could not save attachment", e);

            // Rethrown after logging, so the caller sees the failure and no record is saved.
            throw e;
        } finally {
            // The temporary file goes away whether the upload succeeded or threw.
            Files.deleteIfExists(file.toPath());
        }
    }

    /**
     * Example: path docs/read.me.md on branch main gives base name read.me and extension md, so
     * the name is "read.me (main) ", ten hex digits and ".md"; a path like Makefile gets no
     * trailing dot. The same repository, branch and path always give the same name, while two
     * paths sharing a base name differ by their hash.
     */
    private String generateUniqueFilename(Repository repository, String branch, String path) {
        String filename = new File(path).getName();
        String extension = FilenameUtils.getExtension(filename);
        String baseName = FilenameUtils.getBaseName(filename);

        return baseName + " (" + branch + ") " + generateMD5Hash(repository, branch, path).substring(0, 10) + (extension.isEmpty() ? "" : "." + extension);
    }

    private String generateMD5Hash(Repository repository, String branch, String path) {

        try {
            // Repository ID, branch and path are joined and encoded as UTF-8 before hashing.
            final byte[] bytesOfMessage = (repository.getID() + branch + path).getBytes("UTF-8");

            final MessageDigest md = MessageDigest.getInstance("MD5");
            final byte[] result = md.digest(bytesOfMessage);

            // The signum 1 keeps the number positive, and %032X pads it to 32 uppercase hex
            // digits, so a leading zero byte never shortens the string and the 10-character
            // substring is always in range.
            return String.format("%032X", new BigInteger(1, result));
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // Every Java platform has to provide MD5 and UTF-8, so this wraps checked exceptions
            // that should not occur.
            throw new RuntimeException("Unable to generate unique filename", e);
        }

    }

    @Override
    public void updateAttachment(@Nonnull GitAttachment gitAttachment, @Nonnull String commitId) throws IOException {

        checkNotNull(gitAttachment);

        LOG.debug("Updating attachment: {}", gitAttachment.getFilePath());
        // The file is fetched before the attachment's existence is checked, so the early-return
        // path has to close its contents stream.
        final FileDetails fileDetails = repositoryManager.getFileDetails(
            gitAttachment.getRepository(),
            gitAttachment.getBranch(),
            commitId,
            gitAttachment.getFilePath());
        Attachment attachment = attachmentManager.getAttachment(gitAttachment.getAttachmentId());
        if (attachment == null) {
            LOG.warn("Tried to update attachment {}, but the Confluence attachment {} is gone so removing it",
                gitAttachment.getFilePath(), gitAttachment.getAttachmentId());
            IOUtils.closeQuietly(fileDetails.getFileContents());
            // The record is dropped when its Confluence attachment has gone missing, so later
            // updates stop trying to update it.
            removeAttachment(gitAttachment);
            return;
        }

        // The copy becomes the historical version and points back to the live attachment, and
        // saving both lets the live attachment carry the new content as its latest version.
        Attachment previousAttachment = attachment.copy();
        previousAttachment.convertToHistoricalVersion();
        previousAttachment.setOriginalVersion(attachment);

        // The new version is saved as the attachment's original creator, then the thread's own user
        // is back.
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        AuthenticatedUserThreadLocal.set(attachment.getCreator());
        try {
            // The size is set before saving so the new version records the size of the new
            // content, not the old one.
            attachment.setFileSize(fileDetails.getFileSize());

            saveAttachment(fileDetails, attachment, previousAttachment);
        } finally {
            AuthenticatedUserThreadLocal.set(user);
        }
        // The commit id changes only after the save returned; if saving throws, the record keeps
        // the old commit.
        gitAttachment.setCommitId(commitId);
        gitAttachmentDao.update(gitAttachment);
        LOG.debug("Update complete");
    }

    private void saveAttachment(FileDetails fileDetails, Attachment attachment, Attachment previousAttachment) throws IOException {
        try {
            attachmentManager.saveAttachment(attachment, previousAttachment, fileDetails.getFileContents());
        } finally {
            // The stream is closed even when saving fails, and closeQuietly ignores errors raised
            // by the close itself.
            IOUtils.closeQuietly(fileDetails.getFileContents());
        }
    }

    @Override
    public void removeAttachment(@Nonnull GitAttachment gitAttachment) {
        checkNotNull(gitAttachment);

        LOG.debug("Removing attachment: {}", gitAttachment.getFilePath());
        // A missing Confluence attachment is only logged; in both cases the record is deleted
        // below, so removing it twice does not fail here.
        Attachment attachment = attachmentManager.getAttachment(gitAttachment.getAttachmentId());
        if (attachment != null) {
            attachmentManager.removeAttachmentFromServer(attachment);
        } else {
            LOG.warn("Removing git attachment: {}, but could not find it in Confluence. Skip removing attachment from Confluence because it is already gone",
                gitAttachment.getCommitId());
        }

        gitAttachmentDao.delete(gitAttachment);
    }

    @Override
    public Optional<GitAttachment> get(long attachmentId) {
        // Looks up the record by Confluence attachment id; there is no check against Confluence
        // that the attachment still exists.
        return gitAttachmentDao.get(attachmentId);
    }

}
