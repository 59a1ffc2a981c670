/*
 * Guards the plugin settings page behind a license check. doView asks the LicenseChecker, injected
 * through its setter, to validate, then returns "input" when that passes or "error" when it throws
 * InvalidLicenseException.
 */
package nl.meltenor.confluence.plugins.gitplugin.configuration.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.google.common.collect.Lists;

import nl.meltenor.confluence.plugins.gitplugin.license.LicenseChecker;
import nl.meltenor.confluence.plugins.gitplugin.license.exception.InvalidLicenseException;

@WebSudoRequired
public class SettingsIndexAction extends ConfluenceActionSupport {
    private LicenseChecker licenseChecker;

    public String doView() throws Exception {
        try {
            this.licenseChecker.validateLicense();
            return "input";
        } catch (InvalidLicenseException ile) {
            // The exception message is looked up as a text key through getText, so the page shows
            // the resolved text as its single action error.
            setActionErrors(Lists.newArrayList(getText(ile.getMessage())));
            return "error";
        }
    }

    public void setLicenseChecker(LicenseChecker licenseChecker) {
        this.licenseChecker = licenseChecker;
    }
}
