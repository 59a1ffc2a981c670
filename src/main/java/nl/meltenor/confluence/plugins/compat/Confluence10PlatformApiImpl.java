/*
 * Finds Confluence content whose index holds a combined repository-and-path term matching any of a
 * set of changed file paths. It pages through the search results and returns each hit's space key
 * and display title. It also checks whether the user bound to the current thread is a Confluence
 * administrator. Both the search and permission services are fetched once in the constructor and
 * held for later calls.
 */
package nl.meltenor.confluence.plugins.compat;

import com.atlassian.confluence.search.v2.ContentSearch;
import com.atlassian.confluence.search.v2.ISearch;
import com.atlassian.confluence.search.v2.InvalidSearchException;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.SearchResults;
import com.atlassian.confluence.search.v2.query.BooleanQuery;
import com.atlassian.confluence.search.v2.query.TermQuery;
import com.atlassian.confluence.search.v2.sort.ModifiedSort;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import nl.meltenor.confluence.plugins.compat.domain.CompatSearchResult;
import nl.meltenor.confluence.plugins.compat.utils.ComponentAccessor;
import nl.meltenor.confluence.plugins.gitplugin.extractor.Utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Confluence10PlatformApiImpl implements ConfluencePlatformApi {

    private final SearchManager searchManager;

    /**
     * Page size used for the first search request; each following page is requested through the
     * search returned by the previous result.
     */
    public static Integer BATCH_SIZE = 1000;
    private static final Logger LOGGER = LoggerFactory.getLogger(Confluence10PlatformApiImpl.class);

    private final PermissionManager permissionManager;

    public Confluence10PlatformApiImpl(final ComponentAccessor componentAccessor) {
        this.searchManager = componentAccessor.getComponent(SearchManager.class);
        this.permissionManager = componentAccessor.getComponent(PermissionManager.class);
    }

    // only find via git path/repo filter for the given changed file
    public List<CompatSearchResult> findPagesWithEmbeddedFiles(final int repositoryId, final Collection<String> updatedPaths) {

        // Builds one term per changed path, with a value that joins the repository id and the
        // path, so a term matches only pages embedding that exact file from that repository.
        final List<TermQuery> searchFilters = updatedPaths.stream()
            .map(path -> new TermQuery(Utils.GFC_REPOSITORY_AND_PATH, Utils.createRepositoryPlusPathValue(repositoryId, path)))
            .collect(Collectors.toList());

        // Using should clauses means a page matches if it references any one of the changed paths.
        final SearchQuery filter = BooleanQuery
            .builder()
            .addShould(searchFilters)
            .build();

        // The first page starts at offset 0, and results are sorted by modification time.
        ISearch pageSearch = new ContentSearch
            .Builder()
            .sort(ModifiedSort.DEFAULT)
            .query(filter)
            .startOffset(0)
            .limit(BATCH_SIZE)
            .build();

        boolean isDrained = false;

        final List<CompatSearchResult> results = new ArrayList<>();

        while (!isDrained) {
            SearchResults search;
            try {
                search = searchManager.search(pageSearch);
            } catch (InvalidSearchException e) {
                // fail hard on an invalid search
                throw new RuntimeException(e);
            }

            // Checked before the batch is mapped, so the last page's hits are still added before
            // the loop ends.
            isDrained = search.isLastPage();

            final List<CompatSearchResult> batch =
                search
                    .getAll()
                    .stream()
                    .map(res -> new CompatSearchResult(res.getSpaceKey(), res.getDisplayTitle()))
                    .collect(Collectors.toList());

            // collect our search results
            results.addAll(batch);
            // This logs the running total collected so far, not the size of the current batch.
            LOGGER.debug(
                "Found a batch of {} pages that have references to the changed files repository={}",
                results.size(),
                repositoryId);

            if (!isDrained) {
                LOGGER.debug("Found another batch of pages to update for repository={}", repositoryId);
                // Reuses the next-page search from the current result, so the offset advances
                // without being computed here.
                pageSearch = search.getNextPageSearch();
            }
        }

        return results;
    }

    @Override
    public boolean isConfluenceAdministrator() {
        // The user is taken from the thread handling the current request.
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        return permissionManager.isConfluenceAdministrator(user);
    }
}
