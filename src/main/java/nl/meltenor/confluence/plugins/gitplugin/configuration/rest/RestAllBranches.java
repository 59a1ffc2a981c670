/*
 * Models a two-level JSON tree: a top-level "results" list of groups, each with a label and a list
 * of id/text entries, shaped like {"results":[{"text":"A","children":[{"id":"x","text":"x"}]}]}.
 * Each field and creator parameter carries both the com.fasterxml and the org.codehaus Jackson
 * annotations, so either Jackson generation reads and writes the same property names.
 */
package nl.meltenor.confluence.plugins.gitplugin.configuration.rest;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class RestAllBranches {

  /**
   * Stored exactly as passed to the constructor, and the getter returns that same list, not a
   * copy.
   */
  @JsonProperty
  @org.codehaus.jackson.annotate.JsonProperty
  private List<Group> results;

  public static class TagOrBranch {

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private String id;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private String text;

    @JsonCreator
    @org.codehaus.jackson.annotate.JsonCreator
    public TagOrBranch(@JsonProperty("id") @org.codehaus.jackson.annotate.JsonProperty("id") String id, @JsonProperty("text") @org.codehaus.jackson.annotate.JsonProperty("text") String text) {
      this.id = id;
      this.text = text;
    }

    public String getText() {
      return text;
    }

    public String getId() {
      return id;
    }
  }

  public static class Group {

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private String text;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private List<TagOrBranch> children;

    /**
     * Both values are stored as given, so later changes to the caller's children list are visible
     * through getChildren.
     */
    @JsonCreator
    @org.codehaus.jackson.annotate.JsonCreator
    public Group(@JsonProperty("text") @org.codehaus.jackson.annotate.JsonProperty("text") String text, @JsonProperty("children") @org.codehaus.jackson.annotate.JsonProperty("children") List<TagOrBranch> children) {
      this.text = text;
      this.children = children;
    }

    public String getText() {
      return text;
    }

    public List<TagOrBranch> getChildren() {
      return children;
    }
  }

  @JsonCreator
  @org.codehaus.jackson.annotate.JsonCreator
  public RestAllBranches(@JsonProperty("results") @org.codehaus.jackson.annotate.JsonProperty("results") List<Group> results) {
    this.results = results;
  }

  public List<Group> getResults() {
    return results;
  }
}
