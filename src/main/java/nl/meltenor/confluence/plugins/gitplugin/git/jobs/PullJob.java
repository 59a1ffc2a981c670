/*
 * Scheduled job that updates the repositories returned by the repository service and reindexes the
 * Confluence pages that embed files which changed. runJob validates the license, returns early
 * when read-only mode is on, runs a write test that can only log a failure, and then loads the
 * repositories. Each repository is processed in its own transaction:
 * updateRepositoryWithTransaction updates it through the repository service.
 * updateViewMacroIndexes then asks the repository manager which paths changed since the stored
 * last-indexed timestamp, reindexes the pages that reference those paths, and saves the newest
 * commit timestamp. Cancellation is checked between repositories.
 */
package nl.meltenor.confluence.plugins.gitplugin.git.jobs;

import com.atlassian.confluence.compat.api.service.accessmode.AccessModeCompatService;
import com.atlassian.confluence.content.service.PageService;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

import nl.meltenor.confluence.plugins.compat.CompatibilityApi;
import nl.meltenor.confluence.plugins.compat.ConfluencePlatformApi;
import nl.meltenor.confluence.plugins.compat.domain.CompatSearchResult;
import nl.meltenor.confluence.plugins.gitplugin.configuration.dao.RepositoryDao;
import nl.meltenor.confluence.plugins.gitplugin.configuration.service.RepositoryHealthCheckService;
import nl.meltenor.confluence.plugins.gitplugin.configuration.service.RepositoryService;
import nl.meltenor.confluence.plugins.gitplugin.core.Repository;
import nl.meltenor.confluence.plugins.gitplugin.git.exception.RepositoryUpdateException;
import nl.meltenor.confluence.plugins.gitplugin.git.manager.VCSRepositoryManager;
import nl.meltenor.confluence.plugins.gitplugin.license.LicenseChecker;
import nl.meltenor.confluence.plugins.gitplugin.license.exception.InvalidLicenseException;

import org.eclipse.jgit.api.errors.GitAPIException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("gitPullJob")
public class PullJob implements JobRunner {

    private static final Logger LOGGER = LoggerFactory.getLogger(PullJob.class);

    private final RepositoryService repositoryService;
    private final LicenseChecker licenseChecker;
    private final I18nResolver i18nResolver;
    private final TransactionTemplate transactionTemplate;
    private final AccessModeCompatService accessModeService;
    private final VCSRepositoryManager repositoryManager;
    private final PageService pageService;
    private final ConfluenceIndexer confluenceIndexer;
    private final RepositoryDao repositoryDao;
    private final RepositoryHealthCheckService repositoryHealthCheckService;
    /**
     * Taken once from the CompatibilityApi in the constructor and used to find pages that embed
     * files from a repository.
     */
    private final ConfluencePlatformApi confluencePlatformApi;

    @Autowired
    public PullJob(RepositoryService repositoryService, LicenseChecker licenseChecker, @ComponentImport I18nResolver i18nResolver,
                   TransactionTemplate transactionTemplate, AccessModeCompatService accessModeService,
                   VCSRepositoryManager repositoryManager, @ComponentImport PageService pageService,
                   @ComponentImport ConfluenceIndexer confluenceIndexer, RepositoryDao repositoryDao,
                   RepositoryHealthCheckService repositoryHealthCheckService, CompatibilityApi compatibilityApi) {
        this.repositoryService = repositoryService;
        this.licenseChecker = licenseChecker;
        this.i18nResolver = i18nResolver;
        this.transactionTemplate = transactionTemplate;
        this.accessModeService = accessModeService;
        this.repositoryManager = repositoryManager;
        this.pageService = pageService;
        this.confluenceIndexer = confluenceIndexer;
        this.repositoryDao = repositoryDao;
        this.repositoryHealthCheckService = repositoryHealthCheckService;
        this.confluencePlatformApi = compatibilityApi.getConfluencePlatformApi();
    }

    @Override
    @Nullable
    public JobRunnerResponse runJob(JobRunnerRequest jobRunnerRequest) {
        LOGGER.debug("Starting git pull job");

        try {
            // An invalid license fails the run, and the exception message is resolved as an
            // I18nResolver key for the log entry.
            this.licenseChecker.validateLicense();
        } catch (InvalidLicenseException e) {
            LOGGER.warn(i18nResolver.getText(e.getMessage()));
            return JobRunnerResponse.failed(e);
        }

        // Read-only mode reports success with no repository touched.
        if (this.accessModeService.isReadOnlyAccessModeEnabled()) {
            LOGGER.warn("Read-only mode enabled, not syncing repositories");
            return JobRunnerResponse.success();
        }

        LOGGER.debug("Checking read/write permissions");
        // A failed write test is only logged, so the run continues and each repository update can
        // still succeed or fail on its own.
        try {
            this.repositoryHealthCheckService.performWriteTest();
        } catch (Exception e) {
            LOGGER.error("There was a problem writing to the plugin root directory", e);
        }
        LOGGER.debug("Done checking read/write permissions");

        LOGGER.debug("Fetching repository list");
        // Loaded in a separate transaction, and the size is reused below for the summary line.
        final Collection<Repository> repositories = getRepositories();
        LOGGER.debug("Fetched {} repositories", repositories.size());

        int failedCount = 0;
        for (final Repository repository : repositories) {
            // Checked before each repository, so a cancellation lets the current repository finish
            // and skips the rest, and the run still reports success.
            if (jobRunnerRequest.isCancellationRequested()) {
                break;
            }
            // Each repository gets its own transaction that returns 0 or 1, so the sum counts
            // failed repositories and an exception in one does not stop the loop.
            failedCount += transactionTemplate.execute(() -> {
                int failed = 0;
                try {
                    // Archived repositories are skipped and count as successful in the summary.
                    if (!repository.isArchived()) {
                        LOGGER.debug("Updating repository: {}", repository.getName());
                        // A RepositoryUpdateException is logged inside this call and not counted,
                        // so indexing still runs. Other exceptions, including IOException or
                        // GitAPIException from indexing, reach the catch below.
                        updateRepositoryWithTransaction(repository);
                        updateViewMacroIndexes(repository);
                        LOGGER.debug("Updated repository: {}", repository.getName());
                    } else {
                        LOGGER.debug("Skipping repository, because it is archived: {}", repository.getName());
                    }
                } catch (Exception e) {
                    LOGGER.warn("Failed to update repository: {}", repository.getName());
                    LOGGER.warn("Failed to update repository because: ", e);
                    failed++;
                }
                return failed;
            });
        }
        // Example: 5 repositories with 2 failures are logged as 3/5, and skipped archived
        // repositories count among the 3.
        LOGGER.info("Finished updating repositories {}/{} updates were successfull", repositories.size() - failedCount,
                    repositories.size());

        // Success is returned even when some repositories failed, so failures show only in the
        // logs.
        return JobRunnerResponse.success();
    }

    /**
     * Repeats the archived check, so calling this directly on an archived repository does nothing.
     */
    private void updateRepositoryWithTransaction(Repository repository) {
        try {
            if (!repository.isArchived()) {
                repositoryService.updateRepository(repository);
            }
        } catch (RepositoryUpdateException e) {
            LOGGER.warn("The update of repository with the name \"{}\" has failed, with error message: {}",
                        repository.getName(), e.getMessage());
            LOGGER.debug("Update of a repository has failed", e);
        }
    }

    /**
     * The newest commit timestamp is read first but stored only after reindexing. If reindexing
     * throws, the old timestamp stays and the same paths are picked up again on the next run.
     */
    private void updateViewMacroIndexes(Repository repository) throws IOException, GitAPIException {
        LOGGER.debug("Start updateViewMacroIndexes for repository={} ", repository.getID());

        Long lastCommitTimestamp = this.repositoryManager.getLastCommitTimeStamp(repository);
        // A repository that has never been indexed has no stored value, so 0 is used and the
        // changed-path query starts from timestamp 0.
        Long lastIndexedTimestamp = Optional.ofNullable(transactionTemplate.execute(repository::getLastIndexedTimestamp))
                .orElse(0L);

        LOGGER.debug("Last commit timestamp={} that has been synced for repository={} ", lastIndexedTimestamp, repository.getID());

        Set<String> updatedPaths = this.repositoryManager.getChangedFilePaths(repository, lastIndexedTimestamp);

        LOGGER.debug("Found {} paths that were modified for repository={}", updatedPaths.size(), repository.getID());
        LOGGER.debug("Found the following paths {} for repository={}", updatedPaths, repository.getID());

        // With no changed paths, the stored timestamp is left as it is and nothing is searched or
        // reindexed.
        if (updatedPaths.size() == 0) {
            LOGGER.debug("No changes detected for repository={}", repository.getID());
            LOGGER.debug("Done with updateViewMacroIndexes for repository={} ", repository.getID());
            return;
        }

        // Results carry only a space key and a display title, so each page is looked up again
        // below before it is indexed.
        List<CompatSearchResult> results = this.confluencePlatformApi.findPagesWithEmbeddedFiles(repository.getID(), updatedPaths);
        LOGGER.debug("Found {} pages that have references to the changed files repository={}", results.size(), repository.getID());

        // AtomicInteger is used because the forEach lambda cannot reassign a local int counter.
        AtomicInteger updatedPages = new AtomicInteger();
        results.forEach(searchResult -> {
            Page page = pageService.getTitleAndSpaceKeyPageLocator(searchResult.getSpaceKey(), searchResult.getDisplayTitle()).getPage();
            // A result whose page cannot be found by space key and title is skipped and not
            // counted.
            if (page != null) {
                this.confluenceIndexer.index(page);
                updatedPages.getAndIncrement();
            }
        });

        LOGGER.debug("Updated {} pages that have references to the changed files repository={}", updatedPages.get(), repository.getID());

        LOGGER.debug("Update last indexed timestamp to {} repository={}", lastCommitTimestamp, repository.getID());
        // Example: with a last-indexed value of 1000 and a newest commit of 1500, the next run
        // asks for paths changed since 1500.
        repository.setLastIndexedTimestamp(lastCommitTimestamp);

        // Persisted through the DAO so that the next run reads the new timestamp.
        this.repositoryDao.update(repository);

        LOGGER.debug("Done with updateViewMacroIndexes for repository={} ", repository.getID());
    }

    private Collection<Repository> getRepositories() {
        // Runs the query in its own transaction, separate from the per-repository transactions in
        // runJob.
        return transactionTemplate.execute(() -> repositoryService.getRepositories(false));
    }
}
