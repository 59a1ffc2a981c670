// Stand-in for a Confluence attachment and its version history.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.user.ConfluenceUser;

public class Attachment extends ContentEntityObject {

    private ContentEntityObject container;
    private ConfluenceUser creator;
    private long fileSize;
    private boolean deleted;
    private boolean historical;
    private Attachment originalVersion;
    private String mediaType;
    private String comment;

    public Attachment copy() {
        Attachment copy = new Attachment();
        copy.setId(getId());
        copy.setTitle(getDisplayTitle());
        copy.setUrlPath(getUrlPath());
        copy.container = container;
        copy.creator = creator;
        copy.fileSize = fileSize;
        copy.deleted = deleted;
        copy.mediaType = mediaType;
        copy.comment = comment;
        return copy;
    }

    public void convertToHistoricalVersion() {
        this.historical = true;
    }

    public boolean isHistoricalVersion() {
        return historical;
    }

    public void setOriginalVersion(Attachment originalVersion) {
        this.originalVersion = originalVersion;
    }

    public Attachment getOriginalVersion() {
        return originalVersion;
    }

    public ContentEntityObject getContainer() {
        return container;
    }

    public void setContainer(ContentEntityObject container) {
        this.container = container;
    }

    public ConfluenceUser getCreator() {
        return creator;
    }

    public void setCreator(ConfluenceUser creator) {
        this.creator = creator;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public String getMediaType() {
        return mediaType;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
