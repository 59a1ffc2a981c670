// Stand-in for Confluence's content indexer.
package com.atlassian.confluence.search;

import com.atlassian.confluence.core.ContentEntityObject;

public interface ConfluenceIndexer {

    void index(ContentEntityObject content);
}
