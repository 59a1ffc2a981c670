// Stand-in for one page of Confluence search results.
package com.atlassian.confluence.search.v2;

import java.util.List;

public interface SearchResults {

    boolean isLastPage();

    List<SearchResult> getAll();

    ISearch getNextPageSearch();
}
