/*
 * Active Objects entity for a repository record. It stores the name, path, last synchronisation
 * date, archive flag and an optional last-indexed timestamp, and it belongs to a server.
 */
package nl.meltenor.confluence.plugins.gitplugin.core;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;

/**
 * The NAME column is loaded together with the entity, so reading the name needs no extra query.
 */
@Preload("NAME")
public interface Repository extends Entity {

  @NotNull
  String getName();

  void setName(String name);

  @NotNull
  String getPath();

  void setPath(String path);

  @NotNull
  Date getLastSynchronized();

  void setLastSynchronized(Date lastSynchronized);

  boolean isArchived();

  void setArchived(boolean archived);

  /**
   * A boxed Long, so the timestamp may be null, unlike the required last-synchronised date.
   */
  Long getLastIndexedTimestamp();

  void setLastIndexedTimestamp(Long timestamp);

  @NotNull
  void setServer(Server server);

  Server getServer();

  /**
   * Groups and attachments are found through their getRepository reference back to this entity.
   */
  @OneToMany(reverse = "getRepository")
  Group[] getGroups();

  @OneToMany(reverse = "getRepository")
  GitAttachment[] getGitAttachments();
}
