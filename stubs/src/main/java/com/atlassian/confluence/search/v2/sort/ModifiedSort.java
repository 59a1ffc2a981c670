// Stand-in for Confluence's sort by modification date, newest first.
package com.atlassian.confluence.search.v2.sort;

import com.atlassian.confluence.search.v2.SearchSort;

public final class ModifiedSort implements SearchSort {

    public static final ModifiedSort DEFAULT = new ModifiedSort();

    private ModifiedSort() {
    }
}
