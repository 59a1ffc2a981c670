package nl.meltenor.confluence.plugins.gitplugin.license;

import com.atlassian.confluence.core.ConfluenceSystemProperties;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.LicenseType;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

import nl.meltenor.confluence.plugins.gitplugin.license.exception.InvalidLicenseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to validate plugin license.
 */
public class LicenseChecker
{
    private static final Logger LOG = LoggerFactory.getLogger(LicenseChecker.class);
    /**
     * Read once at class load; in dev mode every check is skipped for the life of the JVM.
     */
    private static final boolean LICENSE_CHECK_ENABLED = !ConfluenceSystemProperties.isDevMode();

    private final PluginLicenseManager pluginLicenseManager;

    public LicenseChecker(@Nonnull PluginLicenseManager pluginLicenseManager)
    {
        this.pluginLicenseManager = Preconditions.checkNotNull(pluginLicenseManager);
    }

    /**
     * Returns normally when the license is acceptable; otherwise throws with a code string naming
     * the reason.
     */
    public void validateLicense() throws InvalidLicenseException
    {
        if (LICENSE_CHECK_ENABLED)
        {
            if (!pluginLicenseManager.getLicense().isDefined())
            {
                LOG.warn("No license found for the 'Git Add-on'!");
                throw new InvalidLicenseException("gitplugin.error.no-license");
            }

            PluginLicense pluginLicense = pluginLicenseManager.getLicense().get();

            // A license with no error is always accepted.
            if (pluginLicense.getError().isDefined())
            {
                LicenseError licenseError = pluginLicense.getError().get();
                LicenseType licenseType = pluginLicense.getLicenseType();

                // Demonstration licenses fail only when expired; any other error is accepted.
                if (licenseType == LicenseType.DEMONSTRATION)
                {
                    if (licenseError == LicenseError.EXPIRED)
                    {
                        throw new InvalidLicenseException("gitplugin.error.expired-license");
                    }
                }
                else if (licenseType == LicenseType.COMMUNITY || licenseType == LicenseType.NON_PROFIT || licenseType == LicenseType.OPEN_SOURCE)
                {
                    //ignore for these license types
                }
                else if (licenseError == LicenseError.EXPIRED)
                {
                    // For remaining types only expiry and version, type and user mismatches are
                    // rejected; any other error lets the license pass.
                    throw new InvalidLicenseException("gitplugin.error.expired-dc-license");
                }
                else if (licenseError == LicenseError.VERSION_MISMATCH)
                {
                    throw new InvalidLicenseException("gitplugin.error.version-mismatch");
                }
                else if (licenseError == LicenseError.TYPE_MISMATCH)
                {
                    throw new InvalidLicenseException("gitplugin.error.type-mismatch");
                }
                else if (licenseError == LicenseError.USER_MISMATCH)
                {
                    throw new InvalidLicenseException("gitplugin.error.user-mismatch");
                }
            }
        }
    }
}
