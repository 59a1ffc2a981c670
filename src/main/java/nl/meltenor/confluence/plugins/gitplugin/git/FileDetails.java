/*
 * Immutable holder that pairs a file's content stream with its size in bytes and the commit it was
 * read from. The class only stores the stream and never reads or closes it.
 */
package nl.meltenor.confluence.plugins.gitplugin.git;

import java.io.InputStream;

import org.eclipse.jgit.lib.ObjectId;

public class FileDetails {

  private final InputStream fileContents;
  private final long fileSize;
  private final ObjectId commitId;

  public FileDetails(InputStream fileContents, long fileSize, ObjectId commitId) {
    this.fileContents = fileContents;
    this.fileSize = fileSize;
    this.commitId = commitId;
  }

  public InputStream getFileContents() {
    return this.fileContents;
  }

  public long getFileSize() {
    return this.fileSize;
  }

  public ObjectId getCommitId() {
    return this.commitId;
  }

  @Override
  public String toString() {
    // The stream appears through its own toString, not its contents, so printing this object does
    // not consume the stream.
    return "FileDetails{" +
        "fileContents=" + this.fileContents +
        ", fileSize=" + this.fileSize +
        ", commitId=" + this.commitId +
        '}';
  }
}
