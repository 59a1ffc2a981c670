/*
 * Turns any throwable into a localisable Message for display, using the message of the nearest
 * GitAddonException found in its cause chain.
 */
package nl.meltenor.confluence.plugins.gitplugin.exceptions.utils;

import com.atlassian.sal.api.message.Message;

import nl.meltenor.confluence.plugins.gitplugin.I18nMessage;
import nl.meltenor.confluence.plugins.gitplugin.exceptions.GitAddonException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ExtractorUtil {

  private static final Logger LOGGER = LoggerFactory.getLogger(ExtractorUtil.class);

  private ExtractorUtil() {
  }

  /**
   * Walks the cause chain recursively and stops at the first GitAddonException, or returns null
   * once the chain ends.
   */
  private static Throwable unwrap(Throwable throwable) {
    if (throwable == null || throwable instanceof GitAddonException) {
      return throwable;
    }
    return unwrap(throwable.getCause());
  }

  public static Message getI18nMessageFromException(Throwable t) {
    final Throwable unwrapped = unwrap(t);
    if (unwrapped instanceof GitAddonException) {
      final Message message = ((GitAddonException) unwrapped).getI18nMessage();
      if (message != null) {
        return message;
      }
    }
    // Reached when the chain holds no GitAddonException, or when the one found was built from
    // plain text; the original throwable is logged and a generic message is returned.
    LOGGER.warn("The Git addon threw an unexpected exception...", t);
    return new I18nMessage("gitplugin.macro.unexpectederror");
  }

}
