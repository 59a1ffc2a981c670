/*
 * Base class for REST resources that need a license gate. Subclasses receive the non-null
 * LicenseChecker and call checkLicense, which lets any validation exception propagate to the
 * caller.
 */
package nl.meltenor.confluence.plugins.gitplugin.configuration.rest;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

import nl.meltenor.confluence.plugins.gitplugin.license.LicenseChecker;

public abstract class LicenseCheckBaseResource {
    protected final LicenseChecker licenseChecker;

    protected LicenseCheckBaseResource(@Nonnull LicenseChecker licenseChecker) {
        this.licenseChecker = Preconditions.checkNotNull(licenseChecker);
    }

    public void checkLicense() {
        this.licenseChecker.validateLicense();
    }
}
