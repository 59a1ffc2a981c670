// Stand-in for Confluence's exact term filter.
package com.atlassian.confluence.search.v2.searchfilter;

import com.atlassian.confluence.search.v2.SearchFilter;

public class TermSearchFilter implements SearchFilter {

    private final String fieldName;
    private final String value;

    public TermSearchFilter(String fieldName, String value) {
        this.fieldName = fieldName;
        this.value = value;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getValue() {
        return value;
    }
}
