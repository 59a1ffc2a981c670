// Stand-in for Confluence's search request: query, sort, filter and page window.
package com.atlassian.confluence.search.v2;

public interface ISearch {

    SearchQuery getQuery();

    SearchSort getSort();

    SearchFilter getSearchFilter();

    int getStartOffset();

    int getLimit();
}
