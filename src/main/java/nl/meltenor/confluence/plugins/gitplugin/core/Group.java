/*
 * Active Objects entity for a named group that belongs to one repository. The name is indexed and
 * required, and the repository reference is required too.
 */
package nl.meltenor.confluence.plugins.gitplugin.core;

import net.java.ao.Entity;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;

public interface Group extends Entity {

  @Indexed
  @NotNull
  String getName();

  void setName(String name);

  @NotNull
  Repository getRepository();

  void setRepository(Repository repository);
}
