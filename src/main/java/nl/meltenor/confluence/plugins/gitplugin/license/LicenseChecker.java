/*
 * Declares a single check that reports an invalid license by throwing InvalidLicenseException.
 */
package nl.meltenor.confluence.plugins.gitplugin.license;

import nl.meltenor.confluence.plugins.gitplugin.license.exception.InvalidLicenseException;

/**
 * Validates the plugin license.
 */
public interface LicenseChecker
{
    void validateLicense() throws InvalidLicenseException;
}
