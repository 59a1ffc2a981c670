/*
 * Checked exception wrapping the cause of a failed repository update, as thrown by update.
 */
package nl.meltenor.confluence.plugins.gitplugin.git.exception;

public class RepositoryUpdateException extends Exception {

    public RepositoryUpdateException(final Throwable throwable) {
        super(throwable);
    }
}
