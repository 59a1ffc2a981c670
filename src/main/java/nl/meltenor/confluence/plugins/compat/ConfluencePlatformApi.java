package nl.meltenor.confluence.plugins.compat;

import java.util.Collection;
import java.util.List;

import nl.meltenor.confluence.plugins.compat.domain.CompatSearchResult;

/**
 * The calls whose Confluence API differs between major versions.
 */
public interface ConfluencePlatformApi {

    List<CompatSearchResult> findPagesWithEmbeddedFiles(int repositoryId, Collection<String> updatedPaths);

    boolean isConfluenceAdministrator();
}
