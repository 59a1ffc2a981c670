/*
 * Offers a GET endpoint that runs the repository pull job on demand, in the calling request
 * thread, instead of waiting for the scheduler. The resource keeps every collaborator the job
 * needs and builds a fresh PullJob from them on each call. It then runs that job with a hand-made
 * scheduler request. The HTTP reply is sent only after runJob returns, and any exception it throws
 * leaves the method.
 */
package nl.meltenor.confluence.plugins.gitplugin.configuration.rest;

import com.atlassian.confluence.compat.api.service.accessmode.AccessModeCompatService;
import com.atlassian.confluence.content.service.PageService;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Date;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Named;

import nl.meltenor.confluence.plugins.compat.CompatibilityApi;
import nl.meltenor.confluence.plugins.gitplugin.configuration.dao.RepositoryDao;
import nl.meltenor.confluence.plugins.gitplugin.configuration.service.RepositoryHealthCheckService;
import nl.meltenor.confluence.plugins.gitplugin.configuration.service.RepositoryService;
import nl.meltenor.confluence.plugins.gitplugin.git.jobs.PullJob;
import nl.meltenor.confluence.plugins.gitplugin.git.manager.VCSRepositoryManager;
import nl.meltenor.confluence.plugins.gitplugin.license.LicenseChecker;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Stateless apart from the injected services, so each call constructs its own PullJob and nothing
 * is carried between requests.
 */
@Named
@Path("/jobs")
@Produces({MediaType.APPLICATION_JSON})
public class JobResource {
    // All eleven fields exist only to be passed to PullJob's constructor; none of them is used
    // directly by this resource.
    private final RepositoryService repositoryService;
    private final LicenseChecker licenseChecker;
    private final I18nResolver i18nResolver;
    private final TransactionTemplate transactionTemplate;
    private final AccessModeCompatService accessModeService;
    private final ConfluenceIndexer confluenceIndexer;
    private final PageService pageService;
    private final VCSRepositoryManager repositoryManager;
    private final RepositoryDao repositoryDao;
    private final RepositoryHealthCheckService repositoryHealthCheckService;
    private final CompatibilityApi compatibilityApi;

    @Inject
    public JobResource(@Nonnull final RepositoryService repositoryService,
                       @Nonnull final LicenseChecker licenseChecker,
                       @ComponentImport final I18nResolver i18nResolver,
                       @ComponentImport final TransactionTemplate transactionTemplate,
                       final AccessModeCompatService accessModeService,
                       @ComponentImport final ConfluenceIndexer confluenceIndexer,
                       @ComponentImport final PageService pageService,
                       final VCSRepositoryManager repositoryManager,
                       final RepositoryDao repositoryDao,
                       final RepositoryHealthCheckService repositoryHealthCheckService,
                       final CompatibilityApi compatibilityApi) {
        // Only the first five dependencies go through checkNotNull, which throws
        // NullPointerException at construction if one is null; the other six are stored as given.
        this.transactionTemplate = checkNotNull(transactionTemplate);
        this.repositoryService = checkNotNull(repositoryService);
        this.licenseChecker = checkNotNull(licenseChecker);
        this.i18nResolver = checkNotNull(i18nResolver);
        this.accessModeService = checkNotNull(accessModeService);
        this.confluenceIndexer = confluenceIndexer;
        this.pageService = pageService;
        this.repositoryManager = repositoryManager;
        this.repositoryDao = repositoryDao;
        this.repositoryHealthCheckService = repositoryHealthCheckService;
        this.compatibilityApi = compatibilityApi;
    }

    @GET
    @Path("/update-repositories")
    public Response updateRepositories() throws Exception {
        // Arguments follow PullJob's constructor order, which differs from the field order here:
        // the repository manager comes before the page service, and the indexer comes after it.
        // Keep them aligned with that signature when adding a dependency.
        PullJob pullJob = new PullJob(this.repositoryService,
                this.licenseChecker,
                this.i18nResolver,
                this.transactionTemplate,
                this.accessModeService,
                this.repositoryManager,
                this.pageService,
                this.confluenceIndexer,
                this.repositoryDao,
                this.repositoryHealthCheckService,
                this.compatibilityApi
        );

        // The anonymous request answers null for start time, job id and config, and never reports
        // cancellation, so the job is not asked to stop early. Any code in the job that reads
        // those three values receives null.
        pullJob.runJob(new JobRunnerRequest() {
            @Nonnull
            @Override
            public Date getStartTime() {
                return null;
            }

            @Nonnull
            @Override
            public JobId getJobId() {
                return null;
            }

            @Nonnull
            @Override
            public JobConfig getJobConfig() {
                return null;
            }

            @Override
            public boolean isCancellationRequested() {
                return false;
            }
        });

        // An empty 200 means only that runJob returned without throwing.
        return Response.ok().build();
    }
}
