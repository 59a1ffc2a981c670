/*
 * Contract for every operation the plugin needs from a version-controlled repository: creating,
 * updating, resetting and deleting the local copy, listing branches, tags, commits and files,
 * reading file details and commit information, and turning a URL into branch, commit and path.
 * Every method takes the Repository it acts on. Lifecycle calls report failure through the
 * plugin's own checked exceptions, while most read calls let IOException and JGit's
 * GitAPIException through.
 */
package nl.meltenor.confluence.plugins.gitplugin.git.manager;

import java.io.IOException;
import java.text.ParseException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nl.meltenor.confluence.plugins.gitplugin.attachment.rest.dto.CommitInformation;
import nl.meltenor.confluence.plugins.gitplugin.attachment.rest.dto.GitInformation;
import nl.meltenor.confluence.plugins.gitplugin.core.GitAttachment;
import nl.meltenor.confluence.plugins.gitplugin.core.Repository;
import nl.meltenor.confluence.plugins.gitplugin.git.FileDetails;
import nl.meltenor.confluence.plugins.gitplugin.git.exception.ListRepositoryBranchesException;
import nl.meltenor.confluence.plugins.gitplugin.git.exception.RepositoryInitializationException;
import nl.meltenor.confluence.plugins.gitplugin.git.exception.RepositoryUpdateException;

import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.diff.DiffEntry;

public interface VCSRepositoryManager {

    void create(Repository repository) throws RepositoryInitializationException;

    /**
     * The result maps each GitAttachment to a list of JGit DiffEntry objects, one list per
     * attachment.
     */
    Map<GitAttachment, List<DiffEntry>> update(Repository repository) throws RepositoryUpdateException;

    /**
     * Unlike create and reset, declares no checked exception.
     */
    void delete(Repository repository);

    void reset(Repository repository) throws RepositoryInitializationException;

    /**
     * Like listFilesInDirectory and getRepositoryDirectory, addresses content by branch, commit id
     * and path together.
     */
    FileDetails getFileDetails(Repository repository, String branch, String commitId, String path) throws IOException;

    Collection<String> getBranches(Repository repository) throws ListRepositoryBranchesException;

    /**
     * Paged by maxResults and startAt; getCommitsCount takes the same repository and branch, so
     * callers can pair a page with its total.
     */
    Collection<String> getCommits(Repository repository, String branch, int maxResults, int startAt) throws IOException, GitAPIException;

    String getSearchedCommit(Repository repository, String revisionBranch, String revisionCommitId) throws IOException, GitAPIException;

    int getCommitsCount(Repository repository, String branch) throws IOException, GitAPIException;

    /**
     * Shares ListRepositoryBranchesException with getBranches, so tag failures carry the same
     * repository information.
     */
    Collection<String> getTags(Repository repository) throws ListRepositoryBranchesException;

    Collection<String> listFilesInDirectory(Repository repository, String branch, String commitId, String path) throws IOException;

    String getCommitId(Repository repository, String branch) throws IOException;

    /**
     * Returns nothing: its results are written into the passed GitInformation, unlike
     * lookForCommitIdFromUrl, which hands them back as a string map.
     */
    void deriveBranchAndCommitIdFromUrl(GitInformation gitInfo, Repository repository, String url) throws ListRepositoryBranchesException, IOException, GitAPIException;

    Map<String, String> lookForCommitIdFromUrl(Repository repository, String url) throws IOException, GitAPIException;

    /**
     * Also fills the passed GitInformation rather than returning a value.
     */
    void derivePathFromUrl(GitInformation gitInfo, Repository repository, String url) throws IOException;

    Long getLastCommitTimeStamp(Repository repository) throws IOException, GitAPIException;

    /**
     * Takes a Long timestamp, the same type getLastCommitTimeStamp returns, so one call's result
     * can feed the other.
     */
    Set<String> getChangedFilePaths(Repository repository, Long lastUpdateTimeStamp) throws GitAPIException, IOException;

    /**
     * Receives the caller's current CommitInformation as well as returning one, and can
     * additionally fail with ParseException.
     */
    CommitInformation getCommitInformation(Repository repository, String branch, String commitId, String path, CommitInformation currentCommitInfo) throws IOException, GitAPIException, ParseException;

    String getLatestCommit(Repository repository, String branch) throws IOException, GitAPIException;

    List<String> getRepositoryDirectory(Repository repository, String branch, String commitId, String path) throws IOException, GitAPIException;
}
