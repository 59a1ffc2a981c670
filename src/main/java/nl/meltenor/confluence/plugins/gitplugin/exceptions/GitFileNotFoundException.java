/*
 * Exception for a Git file that cannot be found, built either from text and a cause or from a
 * localisable Message.
 */
package nl.meltenor.confluence.plugins.gitplugin.exceptions;

import com.atlassian.sal.api.message.Message;

import javax.annotation.Nonnull;

public class GitFileNotFoundException extends GitAddonException {

  public GitFileNotFoundException(@Nonnull final String message, @Nonnull final Throwable cause) {
    super(message, cause);
  }

  public GitFileNotFoundException(@Nonnull final Message i18nMessage) {
    super(i18nMessage);
  }

}
