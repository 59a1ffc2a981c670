/*
 * Unchecked wrapper with no message of its own, whose cause is the given throwable.
 */
package nl.meltenor.confluence.plugins.gitplugin.exceptions;

public class InjectableExceptionWrapper extends RuntimeException {

  public InjectableExceptionWrapper(final Throwable cause) {
    initCause(cause);
  }

}
