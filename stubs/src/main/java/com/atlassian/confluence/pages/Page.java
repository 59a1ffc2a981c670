// Stand-in for a Confluence page.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

public class Page extends ContentEntityObject {
}
