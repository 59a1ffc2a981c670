/*
 * Common parent of the not-found exceptions, built only from a localisable Message that it passes
 * to GitAddonException.
 */
package nl.meltenor.confluence.plugins.gitplugin.exceptions;

import com.atlassian.sal.api.message.Message;

import javax.annotation.Nonnull;

public class AbstractNotFoundException extends GitAddonException {

  public AbstractNotFoundException(@Nonnull final Message i18nMessage) {
    super(i18nMessage);
  }

}
