// Stand-in for Confluence's page service.
package com.atlassian.confluence.content.service;

import com.atlassian.confluence.content.service.page.PageLocator;

public interface PageService {

    PageLocator getTitleAndSpaceKeyPageLocator(String spaceKey, String title);
}
