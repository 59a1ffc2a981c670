/*
 * Flattens a plugin GitAttachment and its Confluence Attachment into one JSON object. The
 * constructor reads the branch, file path, commit id and attachment id from the first, and the
 * attachment URL, deleted flag and containing page's title and URL from the second. After
 * construction the values are only exposed through getters and the Jackson field annotations.
 */
package nl.meltenor.confluence.plugins.gitplugin.configuration.rest;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Attachment;
import com.fasterxml.jackson.annotation.JsonProperty;

import nl.meltenor.confluence.plugins.gitplugin.core.GitAttachment;

public class RestGitAttachment {

  @JsonProperty
  @org.codehaus.jackson.annotate.JsonProperty
  private final String branch;

  @JsonProperty
  @org.codehaus.jackson.annotate.JsonProperty
  private final String filePath;

  @JsonProperty
  @org.codehaus.jackson.annotate.JsonProperty
  private final String attachmentUrl;

  @JsonProperty
  @org.codehaus.jackson.annotate.JsonProperty
  private final String pageTitle;

  @JsonProperty
  @org.codehaus.jackson.annotate.JsonProperty
  private final String pageUrl;

  @JsonProperty
  @org.codehaus.jackson.annotate.JsonProperty
  private long attachmentId;

  @JsonProperty
  @org.codehaus.jackson.annotate.JsonProperty
  private String commitId;

  @JsonProperty
  @org.codehaus.jackson.annotate.JsonProperty
  private Boolean deleted;

  /**
   * Both arguments must be non-null, and the Confluence attachment must have a container, because
   * their getters are called without checks. The attachmentId is taken from the plugin record, not
   * from the Confluence attachment.
   */
  public RestGitAttachment(GitAttachment attachment, Attachment confluenceAttachment) {
    this.attachmentUrl = confluenceAttachment.getUrlPath();

    // The container is the page the file is attached to, and its display title and URL path fill
    // pageTitle and pageUrl.
    ContentEntityObject page = confluenceAttachment.getContainer();
    this.pageTitle = page.getDisplayTitle();
    this.pageUrl = page.getUrlPath();
    this.attachmentId = attachment.getAttachmentId();

    this.branch = attachment.getBranch();
    this.filePath = attachment.getFilePath();
    this.commitId = attachment.getCommitId();
    this.deleted = confluenceAttachment.isDeleted();
  }

  public String getBranch() {
    return branch;
  }

  public String getFilePath() {
    return filePath;
  }

  public long getAttachmentId() {
    return attachmentId;
  }

  public String getAttachmentUrl() {
    return attachmentUrl;
  }

  public String getPageTitle() {
    return pageTitle;
  }

  public String getPageUrl() {
    return pageUrl;
  }

  public String getCommitId() {
    return commitId;
  }

  public Boolean isDeleted() {
    return deleted;
  }
}
