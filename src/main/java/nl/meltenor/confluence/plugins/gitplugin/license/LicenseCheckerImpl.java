/*
 * Validates the plugin's license through the plugin license manager and signals problems by
 * throwing InvalidLicenseException with an i18n message key, which callers translate for display.
 * When checking is on, a missing license fails. Demonstration licenses fail only once expired, and
 * community, non-profit and open-source licenses pass whatever their error. Every other license
 * type fails on expiry or on a version, type or user mismatch. In Confluence dev mode no check is
 * made.
 */
package nl.meltenor.confluence.plugins.gitplugin.license;

import com.atlassian.confluence.core.ConfluenceSystemProperties;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.LicenseType;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Named;

import nl.meltenor.confluence.plugins.gitplugin.license.exception.InvalidLicenseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class LicenseCheckerImpl implements LicenseChecker {

    private static final Logger LOG = LoggerFactory.getLogger(LicenseChecker.class);

    /**
     * Evaluated once when the class initializes, so later changes to dev mode do not affect this
     * class as loaded.
     */
    private static final boolean LICENSE_CHECK_ENABLED = !ConfluenceSystemProperties.isDevMode();

    private final PluginLicenseManager pluginLicenseManager;

    @Inject
    public LicenseCheckerImpl(@ComponentImport @Nonnull PluginLicenseManager pluginLicenseManager) {
        this.pluginLicenseManager = Preconditions.checkNotNull(pluginLicenseManager);
    }

    @Override
    public void validateLicense() throws InvalidLicenseException {
        if (LICENSE_CHECK_ENABLED) {

            if (!pluginLicenseManager.getLicense().isDefined()) {
                LOG.warn("No license found for the 'Git Add-on'!");
                throw new InvalidLicenseException("gitplugin.error.no-license");
            }

            PluginLicense pluginLicense = pluginLicenseManager.getLicense().get();

            // Error kinds not tested below leave the license accepted, as does any error on a
            // community, non-profit or open-source license.
            if (pluginLicense.getError().isDefined()) {

                LicenseError licenseError = pluginLicense.getError().get();
                LicenseType licenseType = pluginLicense.getLicenseType();

                // A demonstration license whose error is anything other than expiry is still
                // accepted.
                if (licenseType == LicenseType.DEMONSTRATION) {
                    if (licenseError == LicenseError.EXPIRED) {
                        throw new InvalidLicenseException("gitplugin.error.expired-license");
                    }
                } else if (licenseType != LicenseType.COMMUNITY && licenseType != LicenseType.NON_PROFIT && licenseType != LicenseType.OPEN_SOURCE) {
                    if (licenseError == LicenseError.EXPIRED) {
                        throw new InvalidLicenseException("gitplugin.error.expired-dc-license");
                    } else if (licenseError == LicenseError.VERSION_MISMATCH) {
                        throw new InvalidLicenseException("gitplugin.error.version-mismatch");
                    } else if (licenseError == LicenseError.TYPE_MISMATCH) {
                        throw new InvalidLicenseException("gitplugin.error.type-mismatch");
                    } else if (licenseError == LicenseError.USER_MISMATCH) {
                        throw new InvalidLicenseException("gitplugin.error.user-mismatch");
                    }
                }
            }
        }
    }
}
