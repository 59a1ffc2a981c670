// Stand-in for Confluence's page manager.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

public interface PageManager {

    ContentEntityObject getById(long id);
}
