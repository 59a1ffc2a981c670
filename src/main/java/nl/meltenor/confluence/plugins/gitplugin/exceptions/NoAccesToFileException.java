/*
 * GitAddonException subtype for file access failures, carrying a plain text message only.
 */
package nl.meltenor.confluence.plugins.gitplugin.exceptions;

public class NoAccesToFileException extends GitAddonException {

  public NoAccesToFileException(String message) {
    super(message);
  }

}
