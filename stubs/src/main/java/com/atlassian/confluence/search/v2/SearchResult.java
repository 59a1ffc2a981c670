// Stand-in for one Confluence search hit.
package com.atlassian.confluence.search.v2;

public interface SearchResult {

    String getSpaceKey();

    String getDisplayTitle();
}
