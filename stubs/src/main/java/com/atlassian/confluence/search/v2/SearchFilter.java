// Stand-in for Confluence's search filter type.
package com.atlassian.confluence.search.v2;

public interface SearchFilter {
}
