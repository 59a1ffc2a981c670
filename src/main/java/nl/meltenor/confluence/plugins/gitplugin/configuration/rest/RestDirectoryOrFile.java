/*
 * Holds one directory-tree node as JSON with an id, a display text, a kind and a flag. Jackson, in
 * either its com.fasterxml or org.codehaus form, builds it through the annotated constructor and
 * writes it from the annotated fields.
 */
package nl.meltenor.confluence.plugins.gitplugin.configuration.rest;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class RestDirectoryOrFile{

  @JsonProperty
  @org.codehaus.jackson.annotate.JsonProperty
  private String id;

  @JsonProperty
  @org.codehaus.jackson.annotate.JsonProperty
  private String text;

  @JsonProperty
  @org.codehaus.jackson.annotate.JsonProperty
  private Type type;

  /**
   * A yes/no flag, not a list of child nodes, and being primitive it cannot hold null.
   */
  @JsonProperty
  @org.codehaus.jackson.annotate.JsonProperty
  private boolean children;

  /**
   * Jackson matches enum values by constant name, so the JSON strings must be exactly "folder" or
   * "file", lower case.
   */
  enum Type{
    folder, file
  }

  @JsonCreator
  @org.codehaus.jackson.annotate.JsonCreator
  public RestDirectoryOrFile(@JsonProperty("id") @org.codehaus.jackson.annotate.JsonProperty("id") String id
                             , @JsonProperty("text") @org.codehaus.jackson.annotate.JsonProperty("text") String text
                             , @JsonProperty("type") @org.codehaus.jackson.annotate.JsonProperty("type") Type type
                             , @JsonProperty("children") @org.codehaus.jackson.annotate.JsonProperty("children") boolean children) {

    this.id = id;
    this.text = text;
    this.type = type;
    this.children = children;
  }

  public String getId() {
    return id;
  }

  public String getText(){
    return text;
  }

  public Type getType(){
    return type;
  }

  public boolean isChildren(){
    return children;
  }
}
