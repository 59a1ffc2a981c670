/*
 * Declares the repository operations the plugin relies on. These cover storing repository records
 * under a server, listing, finding, archiving and deleting them, and reading Git content such as
 * files, branches, tags, commits and directory listings at a branch or commit. Failures while
 * reading Git content are reported through IOException, GitAPIException or the plugin's own
 * exceptions.
 */
package nl.meltenor.confluence.plugins.gitplugin.configuration.service;

import com.atlassian.activeobjects.tx.Transactional;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import nl.meltenor.confluence.plugins.gitplugin.attachment.rest.dto.CommitInformation;
import nl.meltenor.confluence.plugins.gitplugin.attachment.rest.dto.GitInformation;
import nl.meltenor.confluence.plugins.gitplugin.core.Repository;
import nl.meltenor.confluence.plugins.gitplugin.core.Server;
import nl.meltenor.confluence.plugins.gitplugin.git.exception.ListRepositoryBranchesException;
import nl.meltenor.confluence.plugins.gitplugin.git.exception.RepositoryInitializationException;
import nl.meltenor.confluence.plugins.gitplugin.git.exception.RepositoryUpdateException;

import org.eclipse.jgit.api.errors.GitAPIException;

public interface RepositoryService {

  @Transactional
  Repository create(Server server, String path, String description) throws RepositoryInitializationException;

  @Transactional
  void update(Repository repository, String path, String description) throws RepositoryInitializationException;

  Optional<Repository> get(int id);

  Collection<Repository> getRepositories(boolean searchArchivedRepositories);

  Collection<Repository> findByName(String path);

  @Transactional
  void delete(int id);

  void archive(int id);

  void unarchive(int id);

  @Transactional
  void updateRepository(Repository repository) throws RepositoryUpdateException;

  /**
   * The file and directory readers take both a branch name and a commit id, so an implementation
   * can resolve content by either.
   */
  String getFileContents(Repository repository, String branchName, String commitId, String path) throws IOException;

  Collection<String> getBranches(Repository repository) throws ListRepositoryBranchesException;

  /**
   * start and limit are passed as ints to page through the commits reachable from objectId for the
   * given path.
   */
  Collection<String> getCommits(Repository repository, String objectId, String path, int start, int limit)
    throws IOException, GitAPIException;

  Collection<String> getTags(Repository repository) throws ListRepositoryBranchesException;

  InputStream getInputStream(Repository repository, String branchName, String commitId, String filePath)
    throws IOException;

  Collection<String> listFilesInDirectory(Repository repository, String branchName, String commitId, String directory)
    throws IOException;

  List<Repository> findByPath(String path);

  /**
   * getGitInformation can fail on branch listing, object reading or Git command errors, so it
   * declares all three exception types, while getCommitInformation declares none.
   */
  GitInformation getGitInformation(Repository repository, String commitId)
    throws ListRepositoryBranchesException, IOException, GitAPIException;

  CommitInformation getCommitInformation(Repository repository, String branch, String commitId, String filePath);
  
  List<String> getRepositoryDirectory(Repository repository, String commitId, String branch, String path)
      throws GitAPIException, IOException;
}
