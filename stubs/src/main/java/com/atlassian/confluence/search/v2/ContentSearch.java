// Stand-in for Confluence's content search request value.
package com.atlassian.confluence.search.v2;

public class ContentSearch implements ISearch {

    private final SearchQuery query;
    private final SearchSort sort;
    private final SearchFilter searchFilter;
    private final int startOffset;
    private final int limit;

    public ContentSearch(SearchQuery query, SearchSort sort, int startOffset, int limit) {
        this(query, sort, null, startOffset, limit);
    }

    public ContentSearch(SearchQuery query, SearchSort sort, SearchFilter searchFilter, int startOffset, int limit) {
        this.query = query;
        this.sort = sort;
        this.searchFilter = searchFilter;
        this.startOffset = startOffset;
        this.limit = limit;
    }

    @Override
    public SearchQuery getQuery() {
        return query;
    }

    @Override
    public SearchSort getSort() {
        return sort;
    }

    @Override
    public SearchFilter getSearchFilter() {
        return searchFilter;
    }

    @Override
    public int getStartOffset() {
        return startOffset;
    }

    @Override
    public int getLimit() {
        return limit;
    }

    public static class Builder {
        private SearchQuery query;
        private SearchSort sort;
        private int startOffset;
        private int limit;

        public Builder query(SearchQuery query) {
            this.query = query;
            return this;
        }

        public Builder sort(SearchSort sort) {
            this.sort = sort;
            return this;
        }

        public Builder startOffset(int startOffset) {
            this.startOffset = startOffset;
            return this;
        }

        public Builder limit(int limit) {
            this.limit = limit;
            return this;
        }

        public ContentSearch build() {
            return new ContentSearch(query, sort, startOffset, limit);
        }
    }
}
