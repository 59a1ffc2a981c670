/*
 * Checked exception that records which Repository a failed listing concerned, as thrown by
 * getBranches, getTags and deriveBranchAndCommitIdFromUrl, and keeps the underlying failure as its
 * cause.
 */
package nl.meltenor.confluence.plugins.gitplugin.git.exception;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

import nl.meltenor.confluence.plugins.gitplugin.core.Repository;

public class ListRepositoryBranchesException extends Exception {

    private final Repository repository;

    public ListRepositoryBranchesException(@Nonnull final Repository repository, @Nonnull final Throwable throwable) {
        // The cause is checked before the repository, so a null cause is reported first.
        super(Preconditions.checkNotNull(throwable));
        this.repository = Preconditions.checkNotNull(repository);
    }

    public Repository getRepository() {
        return repository;
    }
}
