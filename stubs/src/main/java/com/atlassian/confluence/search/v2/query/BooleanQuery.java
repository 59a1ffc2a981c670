// Stand-in for Confluence's boolean query; here its should clauses.
package com.atlassian.confluence.search.v2.query;

import com.atlassian.confluence.search.v2.SearchQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class BooleanQuery implements SearchQuery {

    private final List<SearchQuery> shouldClauses;

    private BooleanQuery(List<SearchQuery> shouldClauses) {
        this.shouldClauses = shouldClauses;
    }

    public static Builder builder() {
        return new Builder();
    }

    public List<SearchQuery> getShouldClauses() {
        return shouldClauses;
    }

    public static class Builder {
        private final List<SearchQuery> shouldClauses = new ArrayList<>();

        public Builder addShould(Collection<? extends SearchQuery> queries) {
            shouldClauses.addAll(queries);
            return this;
        }

        public BooleanQuery build() {
            return new BooleanQuery(shouldClauses);
        }
    }
}
