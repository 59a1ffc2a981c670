/*
 * Checks what happens when the host fixture has no licence. The licence check and the scheduled
 * pull job should both refuse. Each test builds a fresh HostFixture in its own temporary directory
 * and closes it afterwards. Without a licence, validateLicense throws InvalidLicenseException
 * carrying a message key that I18nResolver turns into user text. The pull job reports that same
 * exception as a failed response and leaves the repository's last-synchronized date alone.
 */
package nl.meltenor.confluence.plugins.gitplugin.license;

import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.scheduler.JobRunnerResponse;

import java.io.File;
import java.util.Date;

import nl.meltenor.confluence.plugins.gitplugin.configuration.dao.RepositoryDao;
import nl.meltenor.confluence.plugins.gitplugin.core.Repository;
import nl.meltenor.confluence.plugins.gitplugin.core.Server;
import nl.meltenor.confluence.plugins.gitplugin.git.jobs.PullJob;
import nl.meltenor.confluence.plugins.gitplugin.license.exception.InvalidLicenseException;
import nl.meltenor.confluence.plugins.testing.HostFixture;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.HostJobRequest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

class LicenseCheckerImplTest {

    /**
     * JUnit gives each test a new empty directory, so no state carries over between tests.
     */
    @TempDir
    File temp;

    private HostFixture host;

    @BeforeEach
    void setUp() {
        host = new HostFixture(temp);
    }

    @AfterEach
    void tearDown() {
        // Closing the fixture releases what it opened for this test before the temporary directory
        // is removed.
        host.close();
    }

    @Test
    void refusesWithTheNoLicenceKey() {
        // The exception message is an i18n key, not readable text.
        InvalidLicenseException refused = assertThrows(InvalidLicenseException.class, () -> host.bean(LicenseChecker.class).validateLicense());
        // Callers resolve this key through I18nResolver to get the sentence checked on the next
        // line.
        assertEquals("gitplugin.error.no-license", refused.getMessage());
        assertEquals("The Git plug-in has no licence. Ask your administrator to install a valid licence.",
            host.bean(I18nResolver.class).getText(refused.getMessage()));
    }

    @Test
    void thePullJobDoesNotRunWithoutALicence() {
        // One server and one repository give the pull job something it would synchronize if a
        // licence were present.
        Server server = host.server("Example", Server.ConnectionProtocol.HTTPS, "git.example.org", null);
        Repository repository = host.bean(RepositoryDao.class).create(server, "Source", "/source.git");
        // The date is read before the job runs, so it can be compared with the stored value
        // afterwards.
        Date synchronizedAt = repository.getLastSynchronized();

        // The job is fetched by its bean name from the fixture's context and run once.
        JobRunnerResponse response = host.context.getBean("gitPullJob", PullJob.class).runJob(new HostJobRequest(() -> false));

        // The job reports failure rather than throwing, and the response carries the licence
        // exception as its cause.
        assertFalse(response.isSuccess());
        assertInstanceOf(InvalidLicenseException.class, response.getCause());
        // The repository is read back from the DAO, so an unchanged date shows that nothing was
        // synchronized.
        assertEquals(synchronizedAt, host.bean(RepositoryDao.class).get(repository.getID()).get().getLastSynchronized());
    }
}
