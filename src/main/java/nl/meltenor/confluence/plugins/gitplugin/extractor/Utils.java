/*
 * Builds "id:path" keys for a repository. For example, repository id 5 with path "docs/a.md" gives
 * "5:docs/a.md".
 */
package nl.meltenor.confluence.plugins.gitplugin.extractor;

import nl.meltenor.confluence.plugins.gitplugin.core.Repository;

public class Utils {
  public static final String GFC_REPOSITORY_AND_PATH = "gfc-repository-and-path";

  public static String createRepositoryPlusPathValue(Repository repository, String path) {
    return repository.getID() + ":" + path;
  }

  /**
   * A null id is concatenated as text, giving "null:docs/a.md".
   */
  public static String createRepositoryPlusPathValue(Integer repositoryId, String path) {
    return repositoryId + ":" + path;
  }
}
