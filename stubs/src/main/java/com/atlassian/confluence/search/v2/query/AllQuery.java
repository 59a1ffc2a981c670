// Stand-in for Confluence's match-all query.
package com.atlassian.confluence.search.v2.query;

import com.atlassian.confluence.search.v2.SearchQuery;

public final class AllQuery implements SearchQuery {

    private static final AllQuery INSTANCE = new AllQuery();

    private AllQuery() {
    }

    public static AllQuery getInstance() {
        return INSTANCE;
    }
}
