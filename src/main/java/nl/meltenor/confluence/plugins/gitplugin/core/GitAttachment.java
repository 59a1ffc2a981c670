/*
 * Active Objects entity that ties an attachment id to a file path in one repository. The
 * repository, attachment id and path are required, while branch and commit id may be left null.
 */
package nl.meltenor.confluence.plugins.gitplugin.core;

import net.java.ao.Entity;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;

public interface GitAttachment extends Entity {

  @NotNull
  void setRepository(Repository repository);

  Repository getRepository();

  /**
   * The attachment id is indexed so records can be looked up by it quickly.
   */
  @Indexed
  @NotNull
  void setAttachmentId(long attachmentId);

  long getAttachmentId();

  @NotNull
  void setFilePath(String filePath);

  String getFilePath();

  void setBranch(String branch);

  String getBranch();

  void setCommitId(String commitId);

  String getCommitId();
}
