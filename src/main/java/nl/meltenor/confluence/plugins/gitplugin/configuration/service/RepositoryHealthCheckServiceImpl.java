/*
 * Finds non-archived repositories whose local directory is absent on disk and reports them, or
 * tries to recreate them and reports those that could not be restored. check and fix share the
 * same filter chain over repositoryService.getRepositories(false): skip archived repositories,
 * then keep only those whose local directory does not exist. fix adds one more step that calls
 * gitRepositoryManager.create and keeps only the failures. performWriteTest is independent of the
 * repositories; it writes a marker file in the plugin root and then takes and releases a JGit lock
 * on that same file, in that order.
 */
package nl.meltenor.confluence.plugins.gitplugin.configuration.service;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Named;

import nl.meltenor.confluence.plugins.gitplugin.configuration.rest.RestRepositoryHealthCheckFailed;
import nl.meltenor.confluence.plugins.gitplugin.exceptions.GitAddonException;
import nl.meltenor.confluence.plugins.gitplugin.git.exception.RepositoryInitializationException;
import nl.meltenor.confluence.plugins.gitplugin.git.manager.GitRepositoryManager;
import nl.meltenor.confluence.plugins.gitplugin.git.providers.LocalDirectoryProvider;

import org.eclipse.jgit.internal.storage.file.LockFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class RepositoryHealthCheckServiceImpl implements RepositoryHealthCheckService {

    private static final Logger LOG = LoggerFactory.getLogger(RepositoryHealthCheckServiceImpl.class);

    private LocalDirectoryProvider localDirectoryProvider;
    private GitRepositoryManager gitRepositoryManager;
    private RepositoryService repositoryService;

    @Inject
    public RepositoryHealthCheckServiceImpl(
            @Nonnull GitRepositoryManager gitRepositoryManager,
            @Nonnull LocalDirectoryProvider localDirectoryProvider,
            @Nonnull RepositoryService repositoryService) {

        this.localDirectoryProvider = localDirectoryProvider;
        this.gitRepositoryManager = gitRepositoryManager;
        this.repositoryService = repositoryService;
    }

    @Override
    public List<RestRepositoryHealthCheckFailed> check() {
        // An empty list means every non-archived repository has a local directory; each entry
        // carries only the repository name and MISSING.
        return repositoryService.getRepositories(false).stream()
                .filter(repository -> !repository.isArchived())
                .filter(repository -> !localDirectoryProvider.getLocalDirectory(repository).exists())
                .map(repository -> new RestRepositoryHealthCheckFailed(
                        repository.getName(),
                        RestRepositoryHealthCheckFailed.Problem.MISSING))
                .collect(Collectors.toList());
    }

    @Override
    public List<RestRepositoryHealthCheckFailed> fix() {
        // Like check(), this skips archived repositories, whose local data archiving removed.
        return repositoryService.getRepositories(false).stream()
                .filter(repository -> !repository.isArchived())
                // find repositories that are not on disk
                .filter(repository -> !localDirectoryProvider.getLocalDirectory(repository).exists())
                // try to init repositories, create list of failures
                .filter(repository -> {
                    // Returning false drops a successfully recreated repository from the stream,
                    // so only failures reach the map below; this filter has a side effect and runs
                    // once per missing repository.
                    try {
                        gitRepositoryManager.create(repository);
                        return false;
                    } catch (RepositoryInitializationException e) {
                        // Only RepositoryInitializationException is caught and logged, so one
                        // failed restore does not stop the remaining repositories from being
                        // tried; any other exception from create propagates and ends the whole
                        // fix.
                        LOG.error("Failed to restore repository", e);
                        return true;
                    }
                })
                .map(repository -> new RestRepositoryHealthCheckFailed(
                        repository.getName(),
                        RestRepositoryHealthCheckFailed.Problem.FAILED_TO_FIX))
                .collect(Collectors.toList());
    }

    /**
     * Does a simple write to plugin root folder and uses LockFile to lock a file
     *
     * @throws GitAddonException if anything fails
     */
    @Override
    public void performWriteTest() throws GitAddonException {
        // check if plugin root is writable
        File rootDirectory = localDirectoryProvider.getPluginRootDirectory();
        // Checked up front so an unwritable root gives this specific message instead of an
        // IOException from the FileWriter below.
        if (!rootDirectory.canWrite()) {
            throw new GitAddonException("Plugin root folder is not writable");
        }

        // can we write to the filesystem in the plugin root folder
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(new File(rootDirectory, "_test.write")))) {
            // The FileWriter is opened without append, so each run overwrites the file with one
            // line holding the current local time.
            writer.write("write test " + DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss").format(LocalDateTime.now()));
        } catch (IOException e) {
            throw new GitAddonException("Simple write to plugin root failed", e);
        }

        // does locking a new file within the plugin root folder work (using jgit lockfile)
        try {
            // Locks the same file just written; JGit's LockFile works through a sibling lock file,
            // so this also tests creating and removing extra files in the root.
            File fileToLock = new File(rootDirectory, "_test.write");
            LockFile lockFile = new LockFile(fileToLock);
            if (!lockFile.lock()) {
                throw new IOException("Could not lock " + fileToLock);
            }
            // Reached only when lock() succeeded; releasing here leaves no lock file behind for
            // the next run.
            lockFile.unlock();
        } catch (Exception e) {
            // Catches Exception broadly, including the IOException thrown above, so every lock
            // failure reaches the caller as a GitAddonException.
            throw new GitAddonException("Writing a lock file failed", e);
        }
    }
}
