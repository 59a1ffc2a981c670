/*
 * Serializable holder for a set of validation errors; the constructor rejects a null set with a
 * NullPointerException.
 */
package nl.meltenor.confluence.plugins.gitplugin.exceptions;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import java.util.Set;

public class ValidationErrors {

  /**
   * With the codehaus Jackson annotation this set is written under the JSON name "errors".
   */
  @JsonProperty
  @org.codehaus.jackson.annotate.JsonProperty(value = "errors")
  private final Set<ValidationError> validationErrors;

  public ValidationErrors(final Set<ValidationError> validationErrors) {
    this.validationErrors = Preconditions.checkNotNull(validationErrors);
  }

  public Set<ValidationError> getValidationErrors() {
    return validationErrors;
  }

}
