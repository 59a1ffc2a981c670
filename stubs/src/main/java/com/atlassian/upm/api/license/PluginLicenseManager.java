// Stand-in for UPM's plug-in licence manager.
package com.atlassian.upm.api.license;

import com.atlassian.fugue.Option;
import com.atlassian.upm.api.license.entity.PluginLicense;

public interface PluginLicenseManager {

    Option<PluginLicense> getLicense();
}
