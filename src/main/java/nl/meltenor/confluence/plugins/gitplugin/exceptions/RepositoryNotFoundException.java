/*
 * Not-found exception for a repository, carrying a localisable Message through
 * AbstractNotFoundException up to GitAddonException.
 */
package nl.meltenor.confluence.plugins.gitplugin.exceptions;

import com.atlassian.sal.api.message.Message;

import javax.annotation.Nonnull;

public class RepositoryNotFoundException extends AbstractNotFoundException {

  public RepositoryNotFoundException(@Nonnull final Message i18nMessage) {
    super(i18nMessage);
  }

}
