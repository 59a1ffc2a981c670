/*
 * Finds Confluence pages that reference changed files from a given repository, and checks whether
 * the current user is a Confluence administrator. The constructor fetches the search and
 * permission managers once from the component accessor. The page lookup builds an either-or query
 * over combined repository-and-path values and pages through the results. Each hit becomes a space
 * key and title pair.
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
import com.atlassian.user.User;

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
   * Page size for every search request; being public, static and non-final, a change applies to
   * all instances.
   */
  public static Integer BATCH_SIZE = 1000;
  private final SearchManager searchManager;
  private final PermissionManager permissionManager;

  private static final Logger LOGGER = LoggerFactory.getLogger(Confluence8PlatformApiImpl.class);

  public Confluence8PlatformApiImpl(ComponentAccessor componentAccessor) {
    this.searchManager = componentAccessor.getComponent(SearchManager.class);
    this.permissionManager = componentAccessor.getComponent(PermissionManager.class);
  }

  public List<CompatSearchResult> findPagesWithEmbeddedFiles(int repositoryId,
      Collection<String> updatedPaths) {
    // One term per updated path, each matching the combined repository-and-path field, so a page
    // matches if it embeds any of the paths.
    List<TermQuery> searchFilters = updatedPaths.stream().map(
        path -> new TermQuery(Utils.GFC_REPOSITORY_AND_PATH,
            Utils.createRepositoryPlusPathValue(repositoryId, path)))
        .collect(Collectors.toList());

    SearchQuery filter = BooleanQuery.builder().addShould(searchFilters).build();

    // The first request starts at offset 0; for example, 2500 matches with a batch size of 1000
    // take three requests.
    ISearch searchRequest = new ContentSearch(filter, ModifiedSort.DEFAULT, 0, BATCH_SIZE);
    boolean isDrained = false;

    List<CompatSearchResult> results = new ArrayList<>();
    while (!isDrained) {
      SearchResults searchResults;
      try {
        searchResults = this.searchManager.search(searchRequest);
      } catch (InvalidSearchException e) {
        // The checked exception is rethrown unchecked, so any batches already gathered are
        // discarded.
        throw new RuntimeException(e);
      }

      isDrained = searchResults.isLastPage();

      List<CompatSearchResult> batch = searchResults.getAll().stream().map(res ->  new CompatSearchResult(res.getSpaceKey(), res.getDisplayTitle())).collect(Collectors.toList());
      results.addAll(batch);

      LOGGER.debug("Found a batch of {} pages that have references to the changed files repository={}", batch.size(), repositoryId);

      if (!isDrained) {
        LOGGER.debug("Found another batch of pages to update for repository={}", repositoryId);
        // The request advances only while more pages remain, which lets the loop end once the last
        // page is read.
        searchRequest = searchResults.getNextPageSearch();
      }
    }

    return results;
  }

  public boolean isConfluenceAdministrator() {
    // Uses the user bound to the current request thread.
    User user = AuthenticatedUserThreadLocal.get();
    return this.permissionManager.isConfluenceAdministrator(user);
  }
}
