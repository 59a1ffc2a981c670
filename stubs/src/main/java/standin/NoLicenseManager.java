// Stand-in for UPM's licence manager: this host never has a licence for the plug-in.
package standin;

import com.atlassian.fugue.Option;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;

public class NoLicenseManager implements PluginLicenseManager {

    @Override
    public Option<PluginLicense> getLicense() {
        return Option.none();
    }
}
