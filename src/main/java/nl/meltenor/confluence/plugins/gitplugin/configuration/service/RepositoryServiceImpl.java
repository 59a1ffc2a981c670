/*
 * Manages configured Git repositories by keeping the rows stored through RepositoryDao in step
 * with the local clones handled by VCSRepositoryManager. Most lifecycle calls change the stored
 * row and then clone, reset or delete the local copy. Read calls pass through to the manager for
 * files, branches, tags, commits and directory listings. updateRepository updates the clone and
 * feeds the per-attachment diffs to GitAttachmentService so attachments follow their files.
 * SecurityService filters repositories by the canUse permission and drops group links on delete.
 */
package nl.meltenor.confluence.plugins.gitplugin.configuration.service;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;

import nl.meltenor.confluence.plugins.gitplugin.attachment.rest.dto.CommitInformation;
import nl.meltenor.confluence.plugins.gitplugin.attachment.rest.dto.GitInformation;
import nl.meltenor.confluence.plugins.gitplugin.attachment.service.GitAttachmentService;
import nl.meltenor.confluence.plugins.gitplugin.configuration.dao.RepositoryDao;
import nl.meltenor.confluence.plugins.gitplugin.core.GitAttachment;
import nl.meltenor.confluence.plugins.gitplugin.core.Repository;
import nl.meltenor.confluence.plugins.gitplugin.core.Server;
import nl.meltenor.confluence.plugins.gitplugin.git.exception.ListRepositoryBranchesException;
import nl.meltenor.confluence.plugins.gitplugin.git.exception.RepositoryInitializationException;
import nl.meltenor.confluence.plugins.gitplugin.git.exception.RepositoryUpdateException;
import nl.meltenor.confluence.plugins.gitplugin.git.manager.VCSRepositoryManager;

import org.apache.commons.io.IOUtils;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.diff.DiffEntry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class RepositoryServiceImpl implements RepositoryService {

    private static final Logger LOG = LoggerFactory.getLogger(RepositoryServiceImpl.class);

    private final RepositoryDao repositoryDao;
    private final VCSRepositoryManager repositoryManager;
    private final SecurityService securityService;
    private final GitAttachmentService gitAttachmentService;

    @Inject
    public RepositoryServiceImpl(
        @Nonnull final RepositoryDao repositoryDao,
        @Nonnull final VCSRepositoryManager repositoryManager,
        @Nonnull final SecurityService securityService,
        @Nonnull final GitAttachmentService gitAttachmentService) {
        this.repositoryDao = Preconditions.checkNotNull(repositoryDao);
        this.repositoryManager = Preconditions.checkNotNull(repositoryManager);
        this.securityService = Preconditions.checkNotNull(securityService);
        this.gitAttachmentService = Preconditions.checkNotNull(gitAttachmentService);
    }

    /**
     * The row is persisted before the clone is created. The last commit time is then stored as
     * lastIndexedTimestamp and saved with a second DAO update.
     */
    @Override
    public Repository create(Server server, String name, String path)
        throws RepositoryInitializationException {
        Preconditions.checkNotNull(server);
        Preconditions.checkNotNull(name);
        Preconditions.checkNotNull(path);

        Repository repository = this.repositoryDao.create(server, name, path);
        this.repositoryManager.create(repository);

        // Any failure reading or saving the timestamp is logged and rethrown as
        // RepositoryInitializationException with the name and path. The row and clone created
        // above stay in place.
        try {
            repository.setLastIndexedTimestamp(this.repositoryManager.getLastCommitTimeStamp(repository));
            this.repositoryDao.update(repository);

        } catch (Exception e) {
            LOG.error("Failed setting lastIndexedTimestamp on repository", e);
            throw new RepositoryInitializationException(name, path, e);
        }

        return repository;
    }

    /**
     * Saves the new name and path at once. Only when the path differs from the stored one is the
     * local clone reset and lastSynchronized set to now, which needs a second save.
     */
    @Override
    public void update(Repository repository, String name, String path)
        throws RepositoryInitializationException {

        Preconditions.checkNotNull(repository);
        // oldPath must be read before setPath overwrites it, otherwise the comparison below would
        // see the new path.
        String oldPath = repository.getPath();
        repository.setName(name);
        repository.setPath(path);
        this.repositoryDao.update(repository);

        if (!oldPath.equals(path)) {
            this.repositoryManager.reset(repository);
            repository.setLastSynchronized(new Date());
            this.repositoryDao.update(repository);
        }
    }

    @Override
    public Optional<Repository> get(int id) {
        return this.repositoryDao.get(id);
    }

    /**
     * With checkPermissions set, this returns Guava's live filtered view of the list. canUse is
     * evaluated per repository each time the view is iterated or sized, not once here. Without the
     * flag, the DAO list is returned as is.
     */
    @Override
    public Collection<Repository> getRepositories(boolean checkPermissions) {
        List<Repository> repositories = this.repositoryDao.findAll();
        if (checkPermissions) {
            LOG.debug("Filtering repositories on 'canUse' permission");
            return Collections2
                .filter(repositories, new Predicate<Repository>() {
                    @Override
                    public boolean apply(@Nullable Repository repository) {
                        return RepositoryServiceImpl.this.securityService.canUse(repository);
                    }
                });
        }
        return repositories;
    }

    @Override
    public Collection<Repository> findByName(String name) {
        return this.repositoryDao.findByName(name);
    }

    /**
     * Throws IllegalStateException when no repository has this id. Groups are cleared and the row
     * is deleted before the local clone is removed. The clone deletion uses the repository object
     * loaded at the start.
     */
    @Override
    public void delete(int id) {
        Optional<Repository> optional = this.repositoryDao.get(id);
        Preconditions.checkState(optional.isPresent());
        Repository repository = optional.get();

        // Clear the repository's group associations
        this.securityService.clearGroups(repository);

        repository.getServer();

        // Remove the repository from the database
        this.repositoryDao.delete(id);

        // Remove the local clone.
        this.repositoryManager.delete(repository);
    }

    /**
     * Unlike delete, group links and the row are kept. The row is flagged archived and saved
     * through the entity itself, and only the local clone is removed.
     */
    @Override
    public void archive(int id) {

        Optional<Repository> optional = this.repositoryDao.get(id);
        Preconditions.checkState(optional.isPresent());
        Repository repository = optional.get();

        // Groups are kept on archive.

        repository.getServer();

        repository.setArchived(true);
        repository.save();

        // Delete the local clone
        this.repositoryManager.delete(repository);
    }

    /**
     * Only the archived flag is cleared. No manager call is made here, so this method does not
     * recreate a clone that archive deleted.
     */
    @Override
    public void unarchive(int id) {

        Optional<Repository> optional = this.repositoryDao.get(id);
        Preconditions.checkState(optional.isPresent());
        Repository repository = optional.get();

        // Set the archive status.
        repository.setArchived(false);
        repository.save();
    }

    /**
     * The manager updates the clone and returns diff entries grouped per tracked attachment.
     * lastSynchronized is stamped and saved before the attachments are processed, so the stored
     * sync time is already set when that processing runs.
     */
    @Override
    public void updateRepository(Repository repository) throws RepositoryUpdateException {
        Map<GitAttachment, List<DiffEntry>> changesPerAttachment = this.repositoryManager
            .update(repository);
        LOG.debug("Found {} changes since last update", changesPerAttachment.size());

        repository.setLastSynchronized(new Date());
        this.repositoryDao.update(repository);
        processChangedFiles(repository, changesPerAttachment);
    }

    /**
     * For each attachment, only diff entries whose old path equals the attachment's file path
     * count. MODIFY looks up the current commit of the attachment's branch and updates the
     * attachment to it. DELETE removes the attachment. ADD, COPY and RENAME are ignored, and any
     * other type is only logged. An IOException on one attachment is logged, and the loop goes on
     * with the rest.
     */
    private void processChangedFiles(Repository repository,
        Map<GitAttachment, List<DiffEntry>> changesPerAttachment) {
        for (GitAttachment attachment : changesPerAttachment.keySet()) {
            List<DiffEntry> changes = changesPerAttachment.get(attachment);
            for (DiffEntry diffEntry : changes) {
                LOG.debug("The file '" + diffEntry.getOldPath() + "' changed, changetype: "
                    + diffEntry.getChangeType());

                if (diffEntry.getOldPath().equals(attachment.getFilePath())) {
                    DiffEntry.ChangeType changeType = diffEntry.getChangeType();
                    if (changeType == DiffEntry.ChangeType.ADD || changeType == DiffEntry.ChangeType.COPY
                        || changeType == DiffEntry.ChangeType.RENAME) {

                        // Nothing to do for added, copied or renamed files
                    } else if (changeType == DiffEntry.ChangeType.MODIFY) {
                        try {
                            String commitId = this.repositoryManager.getCommitId(repository,
                                attachment.getBranch());
                            this.gitAttachmentService.updateAttachment(attachment, commitId);
                        } catch (IOException e) {
                            LOG.warn("There was an unexpected error updating attachment {}",
                                attachment.getFilePath());
                        }
                    } else if (changeType == DiffEntry.ChangeType.DELETE) {
                        this.gitAttachmentService.removeAttachment(attachment);
                    } else {
                        LOG.warn("Unknown change type {} for file {} on branch {}",
                            diffEntry.getChangeType().toString(),
                            diffEntry.getOldPath(),
                            attachment.getBranch());
                    }
                }
            }
        }
    }

    /**
     * Reads the whole file into memory as a String decoded with the platform default charset.
     * Try-with-resources closes the stream the manager opened.
     */
    public String getFileContents(Repository repository, String branch, String commitId, String path)
        throws IOException {
        try (InputStream inputStream = getInputStream(repository, branch, commitId, path)) {
            return IOUtils.toString(inputStream, Charset.defaultCharset());
        }
    }

    /**
     * Returns the open stream from the manager's file details. The caller owns it and must close
     * it, as getFileContents does.
     */
    @Override
    public InputStream getInputStream(Repository repository, String branch, String commitId, String path)
        throws IOException {
        return this.repositoryManager.getFileDetails(repository, branch, commitId, path)
                                     .getFileContents();
    }

    @Override
    public Collection<String> getBranches(Repository repository)
        throws ListRepositoryBranchesException {
        return this.repositoryManager.getBranches(repository);
    }

    /**
     * Result layout: the requested page of commits (maxCount from offset start); then the searched
     * commit, if term is non-empty and a match is found; then, always last, the branch's total
     * commit count as a decimal string. Example: a page [a, b], a term matching c and 40 commits
     * give [a, b, c, "40"]. The manager's collection is appended to, so it must be mutable, and
     * term must not be null.
     */
    @Override
    public Collection<String> getCommits(Repository repository, String branch, String term,
                                         int maxCount, int start)
        throws IOException, GitAPIException {
        Collection<String> commits = this.repositoryManager
            .getCommits(repository, branch, maxCount, start);
        if (!term.isEmpty()) {
            String commit = this.repositoryManager
                .getSearchedCommit(repository, branch, term);
            if (commit != null) {
                commits.add(commit);
            }
        }
        commits.add(Integer
            .toString(this.repositoryManager.getCommitsCount(repository, branch)));

        return commits;
    }

    @Override
    public Collection<String> getTags(Repository repository)
        throws ListRepositoryBranchesException {
        return this.repositoryManager.getTags(repository);
    }

    /**
     * The cast assumes the manager returns a List. orderDirectory sorts that list in place before
     * building the ordered copy.
     */
    @Override
    public Collection<String> listFilesInDirectory(Repository repository, String branch,
        String commitId, String path) throws IOException {

        List<String> contentList = (List<String>) this.repositoryManager
            .listFilesInDirectory(repository, branch, commitId, path);

        return orderDirectory(contentList);
    }

    @Override
    public List<Repository> findByPath(String repositoryPath) {
        // Zero or several matches are only logged as warnings. The list is returned unchanged, so
        // callers must handle both cases.
        List<Repository> repositories = repositoryDao.findByPath(repositoryPath);
        // Expect a single matching repository...
        if (repositories.size() == 0) {
            LOG.warn("No repository matching repository was found for search parameter: {}",
                    repositoryPath);
        } else if (repositories.size() > 1) {
            LOG.warn("Multiple repositories where found, expected 1 found: {} search parameter: {}",
                    repositories.size(), repositoryPath);
        }
        return repositories;
    }

    /**
     * Derives a GitInformation object from the Repository and the given URI.
     */
    @Override
    public GitInformation getGitInformation(Repository repository, String uriSource) throws IOException, ListRepositoryBranchesException, GitAPIException {
        // The object is filled in place by the two manager calls below and is returned even when
        // incomplete.
        GitInformation gitInformation = new GitInformation();

        // Will set Branch and Commit Id's
        this.repositoryManager.deriveBranchAndCommitIdFromUrl(gitInformation, repository, uriSource);

        // Will set Path
        this.repositoryManager.derivePathFromUrl(gitInformation, repository, uriSource);

        // A missing or empty branch or path, or a null commit id, is only logged and nothing is
        // thrown. An empty commit id passes this check.
        if (gitInformation.getBranch() == null || gitInformation.getPath() == null || gitInformation.getCommitId() == null
                || gitInformation.getBranch().equals("") || gitInformation.getPath().equals("")) {
            LOG.error("Error retrieving GitInformation. Repository name: {} input parameter: uriSource= {} results: Branch= {} Path= {} CommitId= {} ",
                    repository.getName(), uriSource, gitInformation.getBranch(), gitInformation.getPath(), gitInformation.getCommitId());
        }
        return gitInformation;
    }

    /**
     * Retrieves the commit information for the given file; returns an empty CommitInformation on failure.
     */
    @Override
    public CommitInformation getCommitInformation(Repository repository, String branch, String path, String commitId) {
        // Created before the call so that this empty object can be returned when the manager
        // throws. On success, whatever the manager returns is passed on. Errors are logged only at
        // debug level.
        CommitInformation commitInformation = new CommitInformation();
        try {
            return this.repositoryManager.getCommitInformation(repository, branch, commitId, path, commitInformation);
        } catch (Exception e) {
            LOG.debug("Error retrieving information: " + e);
            return commitInformation;
        }
    }

    @Override
    public List<String> getRepositoryDirectory(Repository repository, String branch, String commit, String path)
            throws GitAPIException, IOException {
        // The manager's list must be mutable, since orderDirectory sorts it in place.
        return orderDirectory(repositoryManager.getRepositoryDirectory(repository, branch, commit, path));
    }

    /**
     * Orders the directory contents (filenames) in a manner which resembles GitHub:
     * First hidden files, ordered by filename, then directories, ordered by
     * directory name. After this all files which do not have an extension.
     * And last all files with an extension.
     */
    private List<String> orderDirectory(List<String> unsortedDirectory) {
        // Directories are names ending in '/'. After this case-insensitive in-place sort, four
        // filtered passes append the groups. The first two passes re-sort in natural,
        // case-sensitive order; the last two keep the case-insensitive order. Example: [src/,
        // README, .gitignore, pom.xml, b.txt, A.md] becomes [.gitignore, src/, README, A.md,
        // b.txt, pom.xml]. A hidden directory such as .github/ lands among the directories, not
        // the hidden files.
        Collections.sort(unsortedDirectory, String.CASE_INSENSITIVE_ORDER);

        // creates a list and sorts the filestructure
        List<String> sortedDirectory = new ArrayList<>();

        sortedDirectory.addAll(unsortedDirectory.stream()
                .filter(n -> n.startsWith("."))
                .filter(n -> !n.endsWith("/"))
                .sorted()
                .collect(Collectors.toList()));

        sortedDirectory.addAll(unsortedDirectory.stream()
                .filter(n -> n.endsWith("/"))
                .sorted()
                .collect(Collectors.toList()));

        sortedDirectory.addAll(unsortedDirectory.stream()
                .filter(n -> !n.contains("."))
                .filter(n -> !n.contains("/"))
                .collect(Collectors.toList()));

        sortedDirectory.addAll(unsortedDirectory.stream()
                .filter(n -> n.contains("."))
                .filter(n -> !n.startsWith("."))
                .filter(n -> !n.endsWith("/"))
                .collect(Collectors.toList()));

        return sortedDirectory;
    }
}
