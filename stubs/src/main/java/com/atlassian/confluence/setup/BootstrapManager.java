// Stand-in for Confluence's bootstrap manager: the home folders.
package com.atlassian.confluence.setup;

import java.io.File;

public interface BootstrapManager {

    File getLocalHome();

    File getSharedHome();
}
