/*
 * Immutable JSON request body naming a repository, a Confluence content id, a branch, a commit id
 * and a file path. Both the com.fasterxml and org.codehaus Jackson annotations are present, so
 * either mapper binds the body through the annotated constructor and writes the fields under the
 * same names.
 */
package nl.meltenor.confluence.plugins.gitplugin.attachment.rest.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Request to attach one file of a repository, at a branch or commit, to a Confluence page.
 */
public class AddGitAttachment {

  @JsonProperty
  @org.codehaus.jackson.annotate.JsonProperty
  private final int repositoryId;

  @JsonProperty
  @org.codehaus.jackson.annotate.JsonProperty
  private final long contentId;

  @JsonProperty
  @org.codehaus.jackson.annotate.JsonProperty
  private final String branch;

  @JsonProperty
  @org.codehaus.jackson.annotate.JsonProperty
  private final String commitId;

  @JsonProperty
  @org.codehaus.jackson.annotate.JsonProperty
  private final String path;

  /**
   * The fields are final, so values come in through this constructor. Under default mapper
   * settings an absent repositoryId or contentId becomes 0 and an absent string becomes null, and
   * no value is validated here.
   */
  @JsonCreator
  @org.codehaus.jackson.annotate.JsonCreator
  public AddGitAttachment(@JsonProperty("repositoryId") @org.codehaus.jackson.annotate.JsonProperty("repositoryId") int repositoryId,
                          @JsonProperty("contentId") @org.codehaus.jackson.annotate.JsonProperty("contentId") long contentId,
                          @JsonProperty("branch") @org.codehaus.jackson.annotate.JsonProperty("branch") String branch,
                          @JsonProperty("commitId") @org.codehaus.jackson.annotate.JsonProperty("commitId") String commitId,
                          @JsonProperty("path") @org.codehaus.jackson.annotate.JsonProperty("path") String path) {
    this.repositoryId = repositoryId;
    this.contentId = contentId;
    this.branch = branch;
    this.commitId = commitId;
    this.path = path;
  }

  public int getRepositoryId() {
    return repositoryId;
  }

  public long getContentId() {
    return contentId;
  }

  public String getBranch() {
    return branch;
  }

  public String getCommitId() {
    return commitId;
  }

  public String getPath() {
    return path;
  }
}
