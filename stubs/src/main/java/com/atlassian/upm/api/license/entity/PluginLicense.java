// Stand-in for UPM's plug-in licence.
package com.atlassian.upm.api.license.entity;

import com.atlassian.fugue.Option;

public interface PluginLicense {

    Option<LicenseError> getError();

    LicenseType getLicenseType();
}
