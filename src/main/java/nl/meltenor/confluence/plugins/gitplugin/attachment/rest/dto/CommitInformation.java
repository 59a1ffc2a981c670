/*
 * Carries the details of one commit, plus four unique strings generated per instance. Most setters
 * store their value as given, but setCommitid also derives the short id and setDescription ignores
 * blank text.
 */
package nl.meltenor.confluence.plugins.gitplugin.attachment.rest.dto;

import java.util.UUID;

public class CommitInformation {

  private boolean head;
  private String author;
  private String shortCommitid;
  private String commitid;
  private String timestamp;
  private String title;
  private String description;

  private String commitPinUID;
  private String commitShortUID;

  private String informationPinUID;
  private String informationFieldUID;

  /**
   * Each UID is its prefix followed directly by a random UUID, such as "commitPinUID" plus 36
   * characters, so every new instance gets four strings that differ from those of any other
   * instance.
   */
  public CommitInformation() {
    commitPinUID = generateUID("commitPinUID");
    commitShortUID = generateUID("commitShortUID");
    informationPinUID = generateUID("informationPinUID");
    informationFieldUID = generateUID("informationFieldUID");
  }

  public void setHead(boolean head) {
    this.head = head;
  }

  public void setAuthor(String author) {
    this.author = author;
  }

  public void setCommitid(String commitid) {
    this.commitid = commitid;
    // The short id is the first seven characters of the full id. An id shorter than seven
    // characters throws StringIndexOutOfBoundsException, and a null id throws
    // NullPointerException.
    shortCommitid = commitid.substring(0 , 7);
  }

  public String getCommitid() {
    return commitid;
  }

  public void setTimestamp(String timestamp) {
    this.timestamp = timestamp;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public void setDescription(String description) {
    // Empty or whitespace-only text leaves the current description unchanged, which is null on a
    // fresh instance. A null argument throws NullPointerException here.
    if (description.trim().isEmpty()) return;
    this.description = description;
  }

  public boolean isHead() {
    return head;
  }

  public String getAuthor() {
    return author;
  }

  public String getShortCommitid() {
    return shortCommitid;
  }

  public String getTimestamp() {
    return timestamp;
  }

  public String getTitle() {
    return title;
  }

  public String getDescription() {
    return description;
  }

  public String getCommitPinUID() {
    return commitPinUID;
  }

  public String getCommitShortUID() {
    return commitShortUID;
  }

  public String getInformationPinUID() {
    return informationPinUID;
  }

  public String getInformationFieldUID() {
    return informationFieldUID;
  }

  private String generateUID(String prefix) {
    return prefix + UUID.randomUUID();
  }
}
