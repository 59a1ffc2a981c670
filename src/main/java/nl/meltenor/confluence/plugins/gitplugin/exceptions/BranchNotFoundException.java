/*
 * Not-found exception for a branch, carrying a localisable Message through
 * AbstractNotFoundException to GitAddonException.
 */
package nl.meltenor.confluence.plugins.gitplugin.exceptions;

import com.atlassian.sal.api.message.Message;

import javax.annotation.Nonnull;

public class BranchNotFoundException extends AbstractNotFoundException {

  public BranchNotFoundException(@Nonnull final Message i18nMessage) {
    super(i18nMessage);
  }

}
