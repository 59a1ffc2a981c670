// Stand-in for Confluence's manager of downloadable resources.
package com.atlassian.confluence.importexport.resource;

public interface WritableDownloadResourceManager {

    DownloadResourceWriter getResourceWriter(String user, String prefix, String suffix);
}
