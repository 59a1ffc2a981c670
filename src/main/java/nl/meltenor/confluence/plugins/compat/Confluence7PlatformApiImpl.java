/*
 * Finds, for Confluence 7, the pages whose index entries name a repository together with any of a
 * set of changed paths, reading results page by page, and checks whether the current user is a
 * Confluence administrator. Both managers are fetched once from the ComponentAccessor in the
 * constructor.
 */
package nl.meltenor.confluence.plugins.compat;

import com.atlassian.confluence.search.v2.ContentSearch;
import com.atlassian.confluence.search.v2.ISearch;
import com.atlassian.confluence.search.v2.InvalidSearchException;
import com.atlassian.confluence.search.v2.SearchFilter;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.search.v2.SearchResults;
import com.atlassian.confluence.search.v2.query.AllQuery;
import com.atlassian.confluence.search.v2.searchfilter.BooleanSearchFilter;
import com.atlassian.confluence.search.v2.searchfilter.TermSearchFilter;
import com.atlassian.confluence.search.v2.sort.ModifiedSort;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import nl.meltenor.confluence.plugins.compat.domain.CompatSearchResult;
import nl.meltenor.confluence.plugins.compat.utils.ComponentAccessor;
import nl.meltenor.confluence.plugins.gitplugin.extractor.Utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Confluence7PlatformApiImpl implements ConfluencePlatformApi {
    private static final Logger LOGGER = LoggerFactory.getLogger(Confluence7PlatformApiImpl.class);
    /**
     * Page size for each search request; being public, static and non-final, a change to it
     * affects every instance.
     */
    public static Integer BATCH_SIZE = 1000;
    private final SearchManager searchManager;
    private final PermissionManager permissionManager;

    public Confluence7PlatformApiImpl(ComponentAccessor componentAccessor) {
        this.searchManager = componentAccessor.getComponent(SearchManager.class);
        this.permissionManager = componentAccessor.getComponent(PermissionManager.class);
    }

    @Override
    public List<CompatSearchResult> findPagesWithEmbeddedFiles(int repositoryId, Collection<String> updatedPaths) {
        // One term filter per changed path, each matching the combined repository-and-path value
        // that Utils builds for it.
        List<TermSearchFilter> searchFilters = updatedPaths.stream().map(path -> new TermSearchFilter(Utils.GFC_REPOSITORY_AND_PATH,
                Utils.createRepositoryPlusPathValue(repositoryId, path))).collect(Collectors.toList());

        // Should clauses join the terms with OR, so a page matches if it references any one of the
        // changed paths.
        SearchFilter filter = BooleanSearchFilter.builder()
                .addShould(searchFilters)
                .build();

        // Matches all content narrowed by the filter, sorted by modification date, starting at
        // offset 0 with at most BATCH_SIZE hits.
        ISearch request = new ContentSearch(AllQuery.getInstance(), ModifiedSort.DEFAULT, filter,
                0, BATCH_SIZE);
        boolean isDrained = false;
        List<CompatSearchResult> results = new ArrayList<>();

        // One search per result page until isLastPage reports the end; 2500 matches with a batch
        // size of 1000 take three requests returning 1000, 1000 and 500 hits.
        while (!isDrained) {
            SearchResults search;
            try {
                search = searchManager.search(request);
            } catch (InvalidSearchException e) {
                // The checked exception is rethrown wrapped in an unchecked RuntimeException,
                // ending the whole scan.
                throw new RuntimeException(e);
            }
            isDrained = search.isLastPage();
            List<CompatSearchResult> batch = search
                    .getAll()
                    .stream()
                    .map(res -> new CompatSearchResult(res.getSpaceKey(), res.getDisplayTitle()))
                    .collect(Collectors.toList());
            results.addAll(batch);
            // results.size() is the running total across all batches so far, not the size of this
            // batch.
            LOGGER.debug("Found a batch of {} pages that have references to the changed files repository={}", results.size(), repositoryId);
            if (!isDrained) {
                LOGGER.debug("Found another batch of pages to update for repository={}", repositoryId);
                request = search.getNextPageSearch();
            }
        }

        return results;
    }

    @Override
    public boolean isConfluenceAdministrator() {
        // Checks the user bound to the current request thread.
        return permissionManager.isConfluenceAdministrator(AuthenticatedUserThreadLocal.get());
    }
}
