/*
 * Finds, for Confluence 8, the pages that reference any changed path of a repository, paging
 * through search results and collecting each page's space key and title. The search manager is
 * fetched once from the ComponentAccessor in the constructor.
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

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import nl.meltenor.confluence.plugins.compat.domain.CompatSearchResult;
import nl.meltenor.confluence.plugins.compat.utils.ComponentAccessor;
import nl.meltenor.confluence.plugins.gitplugin.extractor.Utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Confluence8PlatformApiImpl implements ConfluencePlatformApi {
    /**
     * Hits per search request; public, static and non-final, so a change affects every instance.
     */
    public static Integer BATCH_SIZE = 1000;
    private final SearchManager searchManager;
    private static final Logger LOGGER = LoggerFactory.getLogger(Confluence8PlatformApiImpl.class);

    public Confluence8PlatformApiImpl(ComponentAccessor componentAccessor) {
        this.searchManager = componentAccessor.getComponent(SearchManager.class);
    }

    @Override
    public List<CompatSearchResult> findPagesWithEmbeddedFiles(int repositoryId, Collection<String> updatedPaths) {
        List<TermQuery> searchFilters = updatedPaths.stream().map(path -> new TermQuery(Utils.GFC_REPOSITORY_AND_PATH,
                Utils.createRepositoryPlusPathValue(repositoryId, path))).collect(Collectors.toList());

        // The OR of the term queries is itself the search query; no separate filter or match-all
        // query is used.
        SearchQuery filter = BooleanQuery.builder()
                .addShould(searchFilters)
                .build();

        // Starts at offset 0 and asks for at most BATCH_SIZE hits, sorted by modification date.
        ISearch request = new ContentSearch(filter, ModifiedSort.DEFAULT,
                0, BATCH_SIZE);
        boolean isDrained = false;
        List<CompatSearchResult> results = new ArrayList<>();

        // Each pass appends one page of hits and, unless it was the last, replaces request with
        // the search for the next page; 1500 matches take two passes of 1000 and 500.
        while (!isDrained) {
            SearchResults search;
            try {
                search = searchManager.search(request);
            } catch (InvalidSearchException e) {
                // A malformed search aborts the whole scan with an unchecked exception, and the
                // hits already collected are lost.
                throw new RuntimeException(e);
            }
            isDrained = search.isLastPage();
            List<CompatSearchResult> batch = search
                    .getAll()
                    .stream()
                    .map(res -> new CompatSearchResult(res.getSpaceKey(), res.getDisplayTitle()))
                    .collect(Collectors.toList());
            results.addAll(batch);
            LOGGER.debug("Found a batch of {} pages that have references to the changed files repository={}", results.size(), repositoryId);
            if (!isDrained) {
                LOGGER.debug("Found another batch of pages to update for repository={}", repositoryId);
                request = search.getNextPageSearch();
            }
        }

        return results;
    }
}
