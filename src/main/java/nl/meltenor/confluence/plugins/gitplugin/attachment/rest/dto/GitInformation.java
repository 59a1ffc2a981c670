/*
 * Mutable bean holding the branch, commit id and path of a file, each null until its setter is
 * called. Both fasterxml and codehaus Jackson annotations mark the fields, so either library maps
 * them under these names.
 */
package nl.meltenor.confluence.plugins.gitplugin.attachment.rest.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Branch, commit id and path of a file, as read back from its web URL.
 */
public class GitInformation {

  @JsonProperty
  @org.codehaus.jackson.annotate.JsonProperty
  private String branch;

  @JsonProperty
  @org.codehaus.jackson.annotate.JsonProperty
  private String commitId;

  @JsonProperty
  @org.codehaus.jackson.annotate.JsonProperty
  private String path;

  public String getBranch() {
    return branch;
  }

  public void setBranch(String branch) {
    this.branch = branch;
  }

  public String getCommitId() {
    return commitId;
  }

  public void setCommitId(String commitId) {
    this.commitId = commitId;
  }

  public String getPath() {
    return path;
  }

  public void setPath(String path) {
    this.path = path;
  }
}
