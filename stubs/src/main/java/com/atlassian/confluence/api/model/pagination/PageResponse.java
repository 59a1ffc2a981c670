// Stand-in for Confluence's paged REST response.
package com.atlassian.confluence.api.model.pagination;

import java.util.List;

public interface PageResponse<T> {

    List<T> getResults();
}
