// Stand-in for Confluence's boolean filter; here its should clauses.
package com.atlassian.confluence.search.v2.searchfilter;

import com.atlassian.confluence.search.v2.SearchFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class BooleanSearchFilter implements SearchFilter {

    private final List<SearchFilter> shouldFilters;

    private BooleanSearchFilter(List<SearchFilter> shouldFilters) {
        this.shouldFilters = shouldFilters;
    }

    public static Builder builder() {
        return new Builder();
    }

    public List<SearchFilter> getShouldFilters() {
        return shouldFilters;
    }

    public static class Builder {
        private final List<SearchFilter> shouldFilters = new ArrayList<>();

        public Builder addShould(Collection<? extends SearchFilter> filters) {
            shouldFilters.addAll(filters);
            return this;
        }

        public BooleanSearchFilter build() {
            return new BooleanSearchFilter(shouldFilters);
        }
    }
}
