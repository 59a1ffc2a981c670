/*
 * Unchecked exception that carries a set of validation errors, wrapped in a ValidationErrors
 * holder that callers can read back.
 */
package nl.meltenor.confluence.plugins.gitplugin.exceptions;

import java.util.Set;

public class ConstraintViolationException extends RuntimeException {

  private final ValidationErrors validationErrors;

  public ConstraintViolationException(final Set<ValidationError> validationErrors) {
    // ValidationErrors rejects a null set, so passing null here throws a NullPointerException.
    this.validationErrors = new ValidationErrors(validationErrors);
  }

  public ValidationErrors getValidationErrors() {
    return validationErrors;
  }

}
