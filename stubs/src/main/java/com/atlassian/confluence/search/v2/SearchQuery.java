// Stand-in for Confluence's search query type.
package com.atlassian.confluence.search.v2;

public interface SearchQuery {
}
