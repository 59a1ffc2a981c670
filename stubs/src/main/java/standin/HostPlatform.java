// Stand-in for Confluence's platform facts: a single node, version 10, writable, with a home folder and base URL.
package standin;

import com.atlassian.confluence.cluster.ClusterManager;
import com.atlassian.confluence.compat.api.service.accessmode.AccessModeCompatService;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.settings.Settings;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.sal.api.ApplicationProperties;

import java.io.File;

public class HostPlatform implements ApplicationProperties, ClusterManager, BootstrapManager, SettingsManager, AccessModeCompatService {

    public static final String VERSION = "10.0.2";

    private final File home;
    private final Settings settings = new Settings();

    public HostPlatform(File home, String baseUrl) {
        this.home = home;
        this.settings.setBaseUrl(baseUrl);
    }

    @Override
    public String getPlatformId() {
        return "conf";
    }

    @Override
    public String getDisplayName() {
        return "Confluence";
    }

    @Override
    public String getVersion() {
        return VERSION;
    }

    @Override
    public boolean isClustered() {
        // Fixed at false in this stub, whereas Confluence reports whether it runs as a cluster.
        return false;
    }

    @Override
    public File getLocalHome() {
        return home;
    }

    @Override
    public File getSharedHome() {
        return new File(home, "shared-home");
    }

    @Override
    public Settings getGlobalSettings() {
        return settings;
    }

    @Override
    public boolean isReadOnlyAccessModeEnabled() {
        // Fixed at false, so read-only mode can never be entered here, unlike Confluence, where an
        // administrator can switch it on.
        return false;
    }
}
