// Stand-in for Confluence's page locator.
package com.atlassian.confluence.content.service.page;

import com.atlassian.confluence.pages.Page;

public interface PageLocator {

    Page getPage();
}
