// Stand-in for Confluence's writer of a downloadable resource.
package com.atlassian.confluence.importexport.resource;

import java.io.OutputStream;

public interface DownloadResourceWriter {

    OutputStream getStreamForWriting();

    String getResourcePath();
}
