// Stand-in for Confluence's index and search: extracted text and fields per page, term and boolean-should queries.
package standin;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.plugins.index.api.Extractor2;
import com.atlassian.confluence.plugins.index.api.FieldDescriptor;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.search.v2.ContentSearch;
import com.atlassian.confluence.search.v2.ISearch;
import com.atlassian.confluence.search.v2.InvalidSearchException;
import com.atlassian.confluence.search.v2.SearchFilter;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.SearchResult;
import com.atlassian.confluence.search.v2.SearchResults;
import com.atlassian.confluence.search.v2.query.AllQuery;
import com.atlassian.confluence.search.v2.query.BooleanQuery;
import com.atlassian.confluence.search.v2.query.TermQuery;
import com.atlassian.confluence.search.v2.searchfilter.BooleanSearchFilter;
import com.atlassian.confluence.search.v2.searchfilter.TermSearchFilter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Results come newest modified first, a page of the search's limit from its offset.
 */
public class HostIndex implements ConfluenceIndexer, SearchManager {

    private final List<Extractor2> extractors = new CopyOnWriteArrayList<>();
    private final Map<Long, Document> documents = new ConcurrentHashMap<>();

    public void addExtractor(Extractor2 extractor) {
        extractors.add(extractor);
    }

    @Override
    public void index(ContentEntityObject content) {
        StringBuilder text = new StringBuilder(content.getBodyAsString() == null ? "" : content.getBodyAsString());
        List<FieldDescriptor> fields = new ArrayList<>();
        for (Extractor2 extractor : extractors) {
            text.append('\n').append(extractor.extractText(content));
            fields.addAll(extractor.extractFields(content));
        }
        documents.put(content.getId(), new Document(content, text.toString(), fields));
    }

    /**
     * The indexed text of the content, or null when it was never indexed.
     */
    public String getText(ContentEntityObject content) {
        Document document = documents.get(content.getId());
        return document == null ? null : document.text;
    }

    @Override
    public SearchResults search(ISearch search) throws InvalidSearchException {
        List<Document> hits = new ArrayList<>();
        for (Document document : documents.values()) {
            if (matches(search.getQuery(), document) && (search.getSearchFilter() == null || matches(search.getSearchFilter(), document))) {
                hits.add(document);
            }
        }
        // The order is always newest modified first because the search's sort is never read,
        // unlike Confluence, which follows that sort.
        hits.sort(Comparator.comparing((Document document) -> document.content.getLastModificationDate()).reversed());
        int from = Math.min(search.getStartOffset(), hits.size());
        int to = Math.min(from + search.getLimit(), hits.size());
        List<SearchResult> page = new ArrayList<>();
        for (Document document : hits.subList(from, to)) {
            String spaceKey = document.content instanceof Page ? ((Page) document.content).getSpaceKey() : null;
            String title = document.content.getDisplayTitle();
            page.add(new SearchResult() {
                @Override
                public String getSpaceKey() {
                    return spaceKey;
                }

                @Override
                public String getDisplayTitle() {
                    return title;
                }
            });
        }
        ISearch next = new ContentSearch(search.getQuery(), search.getSort(), search.getSearchFilter(), to, search.getLimit());
        return new SearchResults() {
            @Override
            public boolean isLastPage() {
                return to >= hits.size();
            }

            @Override
            public List<SearchResult> getAll() {
                return page;
            }

            @Override
            public ISearch getNextPageSearch() {
                return next;
            }
        };
    }

    private boolean matches(SearchQuery query, Document document) throws InvalidSearchException {
        if (query instanceof AllQuery) {
            return true;
        } else if (query instanceof TermQuery) {
            return document.has(((TermQuery) query).getFieldName(), ((TermQuery) query).getValue());
        } else if (query instanceof BooleanQuery) {
            // Only should clauses decide, so the query matches when any one of them does;
            // Confluence also applies must and must-not clauses.
            for (SearchQuery should : ((BooleanQuery) query).getShouldClauses()) {
                if (matches(should, document)) {
                    return true;
                }
            }
            return false;
        }
        // Confluence accepts other query kinds, text queries among them, which throw here; the
        // extracted text is stored but never searched.
        throw new InvalidSearchException("Unsupported query " + query);
    }

    private boolean matches(SearchFilter filter, Document document) throws InvalidSearchException {
        if (filter instanceof TermSearchFilter) {
            return document.has(((TermSearchFilter) filter).getFieldName(), ((TermSearchFilter) filter).getValue());
        } else if (filter instanceof BooleanSearchFilter) {
            // As for queries, only should filters count here, and Confluence also applies must and
            // must-not filters.
            for (SearchFilter should : ((BooleanSearchFilter) filter).getShouldFilters()) {
                if (matches(should, document)) {
                    return true;
                }
            }
            return false;
        }
        throw new InvalidSearchException("Unsupported filter " + filter);
    }

    private static final class Document {
        private final ContentEntityObject content;
        private final String text;
        private final List<FieldDescriptor> fields;

        private Document(ContentEntityObject content, String text, List<FieldDescriptor> fields) {
            this.content = content;
            this.text = text;
            this.fields = fields;
        }

        private boolean has(String name, String value) {
            return fields.stream().anyMatch(field -> field.getName().equals(name) && field.getValue().equals(value));
        }
    }
}
