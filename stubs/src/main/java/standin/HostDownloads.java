// Stand-in for Confluence's downloadable resources: files in the home folder, served under /download/temp/.
package standin;

import com.atlassian.confluence.importexport.resource.DownloadResourceWriter;
import com.atlassian.confluence.importexport.resource.WritableDownloadResourceManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

public class HostDownloads implements WritableDownloadResourceManager {

    public static final String PATH = "/download/temp/";

    private final File folder;

    public HostDownloads(File folder) {
        this.folder = folder;
    }

    @Override
    public DownloadResourceWriter getResourceWriter(String user, String prefix, String suffix) {
        File file;
        try {
            folder.mkdirs();
            file = File.createTempFile(prefix + "-", "." + suffix, folder);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new DownloadResourceWriter() {
            @Override
            public OutputStream getStreamForWriting() {
                try {
                    return new FileOutputStream(file);
                } catch (FileNotFoundException e) {
                    throw new UncheckedIOException(e);
                }
            }

            @Override
            public String getResourcePath() {
                return PATH + file.getName();
            }
        };
    }

    /**
     * The file written under that name, or null.
     */
    public File getFile(String name) {
        File file = new File(folder, name);
        return file.isFile() && file.getParentFile().equals(folder) ? file : null;
    }
}
