/*
 * Builds a location string for a repository file from the server's protocol prefix, host and
 * optional port, then the repository path, a slash and the file path.
 */
package nl.meltenor.confluence.plugins.gitplugin;

import static com.google.common.base.Preconditions.checkNotNull;

import javax.annotation.Nonnull;

import nl.meltenor.confluence.plugins.gitplugin.core.Repository;
import nl.meltenor.confluence.plugins.gitplugin.core.Server;

public final class GitFileLocationFormatter {

    private GitFileLocationFormatter() {
    }

    public static String format(@Nonnull Repository repository, @Nonnull String path) {
        checkNotNull(repository);
        checkNotNull(path);

        final Server server = repository.getServer();
        final StringBuilder sb = new StringBuilder();
        sb.append(server.getConnectionProtocol().toPrefix());
        sb.append(server.getHost());
        // A null port adds nothing, not even the colon; port 8080 with repository path /team/app
        // and file src/A.java ends in ":8080/team/app/src/A.java".
        if (server.getPort() != null) {
            sb.append(":");
            sb.append(server.getPort());
        }
        sb.append(repository.getPath());
        // No slash is added between host or port and the repository path, so that path must carry
        // its own leading slash.
        sb.append("/");
        sb.append(path);
        return sb.toString();
    }
}
