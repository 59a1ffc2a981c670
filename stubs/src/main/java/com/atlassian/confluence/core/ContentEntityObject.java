// Stand-in for Confluence's content entity: id, title, URL and storage-format body.
package com.atlassian.confluence.core;

import com.atlassian.confluence.api.model.content.id.ContentId;

import java.util.Date;

public class ContentEntityObject {

    private long id;
    private String title;
    private String urlPath;
    private String bodyAsString;
    private Date lastModificationDate;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public ContentId getContentId() {
        return ContentId.of(id);
    }

    public String getDisplayTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Returns only what setUrlPath stored (null by default); Confluence derives the URL path from
     * the content.
     */
    public String getUrlPath() {
        return urlPath;
    }

    public void setUrlPath(String urlPath) {
        this.urlPath = urlPath;
    }

    public String getBodyAsString() {
        return bodyAsString;
    }

    public void setBodyAsString(String bodyAsString) {
        this.bodyAsString = bodyAsString;
    }

    public Date getLastModificationDate() {
        return lastModificationDate;
    }

    public void setLastModificationDate(Date lastModificationDate) {
        this.lastModificationDate = lastModificationDate;
    }
}
