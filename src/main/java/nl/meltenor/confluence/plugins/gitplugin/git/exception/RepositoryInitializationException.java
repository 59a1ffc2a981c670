/*
 * Checked exception for a repository that could not be set up, as thrown by create and reset,
 * holding the repository name and URI as plain strings beside the wrapped cause.
 */
package nl.meltenor.confluence.plugins.gitplugin.git.exception;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

public class RepositoryInitializationException extends Exception {

    private final String repositoryName;
    private final String repositoryUri;

    public RepositoryInitializationException(@Nonnull final String repositoryName,
                                             @Nonnull final String repositoryUri,
                                             @Nonnull final Throwable throwable) {
        // checkNotNull returns its argument, so each check and assignment is one expression; any
        // null argument ends construction with a NullPointerException.
        super(Preconditions.checkNotNull(throwable));
        this.repositoryName = Preconditions.checkNotNull(repositoryName);
        this.repositoryUri = Preconditions.checkNotNull(repositoryUri);
    }

    public String getRepositoryName() {
        return repositoryName;
    }

    public String getRepositoryUri() {
        return repositoryUri;
    }
}
