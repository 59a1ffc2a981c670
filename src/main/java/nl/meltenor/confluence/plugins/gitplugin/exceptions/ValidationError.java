package nl.meltenor.confluence.plugins.gitplugin.exceptions;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;

/**
 * One failed check: the field it concerns and the translated message. Equal by value, so a set
 * holds each error once.
 */
public class ValidationError {

  @JsonProperty
  @org.codehaus.jackson.annotate.JsonProperty
  private final String field;

  @JsonProperty
  @org.codehaus.jackson.annotate.JsonProperty
  private final String message;

  public ValidationError(final String field, final String message) {
    this.field = field;
    this.message = message;
  }

  public String getField() {
    return field;
  }

  public String getMessage() {
    return message;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (obj == null || !getClass().equals(obj.getClass())) {
      return false;
    }
    ValidationError other = (ValidationError) obj;
    return Objects.equal(field, other.field) && Objects.equal(message, other.message);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(field, message);
  }
}
