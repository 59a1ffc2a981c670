/*
 * Converts repository records into JSON-ready objects and reads them back. One constructor copies
 * every field from a Repository, including its server's name and id, while the Jackson creator
 * accepts only a name and a path. The collection method and Transformer map a whole collection of
 * repositories through the copying constructor.
 */
package nl.meltenor.confluence.plugins.gitplugin.configuration.rest;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Collections2;

import java.util.Collection;
import java.util.Date;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import nl.meltenor.confluence.plugins.gitplugin.core.Repository;

public class RestRepository {

  @JsonProperty
  @org.codehaus.jackson.annotate.JsonProperty
  private int id;

  @JsonProperty
  @org.codehaus.jackson.annotate.JsonProperty
  private String name;

  @JsonProperty
  @org.codehaus.jackson.annotate.JsonProperty
  private String path;

  @JsonProperty
  @org.codehaus.jackson.annotate.JsonProperty
  private String serverName;

  @JsonProperty
  @org.codehaus.jackson.annotate.JsonProperty
  private Integer serverId;

  @JsonProperty
  @org.codehaus.jackson.annotate.JsonProperty
  private Date lastSynchronized;

  @JsonProperty
  @org.codehaus.jackson.annotate.JsonProperty
  private boolean archived;

  /**
   * Only name and path are set here: id stays 0, archived false, and serverName, serverId and
   * lastSynchronized null, so readers of a deserialized instance must not treat these as real
   * values.
   */
  @JsonCreator
  @org.codehaus.jackson.annotate.JsonCreator
  public RestRepository(@JsonProperty("name") @org.codehaus.jackson.annotate.JsonProperty("name") String name,
                        @JsonProperty("path") @org.codehaus.jackson.annotate.JsonProperty("path") String path) {
    this.name = name;
    this.path = path;
  }

  public RestRepository(@Nonnull Repository repository) {
    // Fails fast with NullPointerException on a null repository before any getter is touched.
    Preconditions.checkNotNull(repository);
    this.id = repository.getID();
    this.name = repository.getName();
    this.path = repository.getPath();
    this.lastSynchronized = repository.getLastSynchronized();
    this.archived = repository.isArchived();
    // getServer() is called twice and must return non-null, so a repository without a server makes
    // this constructor throw.
    this.serverName = repository.getServer().getName();
    this.serverId = repository.getServer().getID();
  }

  /**
   * Guava's transform returns a lazy view, not a copy, so each iteration builds fresh
   * RestRepository objects and adds or removes on the source collection show through. Copy it into
   * a list if the same instances or a snapshot are needed.
   */
  public static Collection<RestRepository> collection(Collection<? extends Repository> repositories) {
    return Collections2.transform(repositories, new Transformer());
  }

  public static class Transformer implements Function<Repository, RestRepository> {

    @Nullable
    @Override
    public RestRepository apply(@Nullable Repository from) {
      return new RestRepository(from);
    }
  }

  public int getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public Date getLastSynchronized() {
    return lastSynchronized;
  }

  public boolean isArchived() {
    return archived;
  }

  public String getPath() {
    return path;
  }

  public String getServerName() {
    return serverName;
  }

  public Integer getServerId() {
    return serverId;
  }
}
