// Stand-in for Confluence's search index extractor contract.
package com.atlassian.confluence.plugins.index.api;

import java.util.Collection;

public interface Extractor2 {

    StringBuilder extractText(Object searchable);

    Collection<FieldDescriptor> extractFields(Object searchable);
}
