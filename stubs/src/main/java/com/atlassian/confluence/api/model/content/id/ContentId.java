// Stand-in for Confluence's content id value.
package com.atlassian.confluence.api.model.content.id;

/**
 * Unlike Confluence's ContentId, there is no equals or hashCode, so equal ids compare unequal.
 */
public final class ContentId {

    private final long id;

    private ContentId(long id) {
        this.id = id;
    }

    public static ContentId of(long id) {
        return new ContentId(id);
    }

    public long asLong() {
        return id;
    }
}
