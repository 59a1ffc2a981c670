/*
 * Reports a failed health check for one repository as JSON: its name plus a Problem constant,
 * written by Jackson under the constant's name, either MISSING or FAILED_TO_FIX.
 */
package nl.meltenor.confluence.plugins.gitplugin.configuration.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

public class RestRepositoryHealthCheckFailed {

  @JsonProperty
  @org.codehaus.jackson.annotate.JsonProperty
  private String repositoryName;

  @JsonProperty
  @org.codehaus.jackson.annotate.JsonProperty
  private Problem problem;

  public enum Problem {
    MISSING, FAILED_TO_FIX
  }

  public RestRepositoryHealthCheckFailed(String repositoryName, Problem problem) {
    this.repositoryName = repositoryName;
    this.problem = problem;
  }

  public String getRepositoryName() {
    return repositoryName;
  }

  public Problem getProblem() {
    return problem;
  }
}
