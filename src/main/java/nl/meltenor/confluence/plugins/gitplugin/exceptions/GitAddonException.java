/*
 * Base unchecked exception of the add-on, carrying either a plain text message or a localisable
 * Message.
 */
package nl.meltenor.confluence.plugins.gitplugin.exceptions;

import com.atlassian.sal.api.message.Message;

import javax.annotation.Nonnull;

public class GitAddonException extends RuntimeException {

  private Message i18nMessage;

  public GitAddonException(@Nonnull String message) {
    super(message);
  }

  public GitAddonException(@Nonnull final String message, @Nonnull final Throwable cause) {
    super(message, cause);

  }

  public GitAddonException(@Nonnull final Message i18nMessage) {
    // The message key becomes the plain exception text, while getI18nMessage stays null for
    // exceptions built from a string.
    super(i18nMessage.getKey());
    this.i18nMessage = i18nMessage;
  }

  public Message getI18nMessage() {
    return i18nMessage;
  }

}
