/*
 * Chooses JGit credentials for a server. It returns a username/password provider only for HTTP or
 * HTTPS connections where both the username and the password are non-blank. In every other case it
 * returns an empty Optional, which is also the result for any other protocol.
 */
package nl.meltenor.confluence.plugins.gitplugin.git;

import java.util.Optional;

import javax.inject.Named;

import nl.meltenor.confluence.plugins.gitplugin.core.Server;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;

@Named
public class CredentialsProviderFactory {

    public Optional<CredentialsProvider> getCredentialsProvider(Server server) {
        if (!needsUsernamePasswordCredentialsProvider(server.getConnectionProtocol())) {
            return Optional.empty();
        }

        // Both values are required, so a username without a password, or a password without a
        // username, yields no provider rather than a partial one.
        if (StringUtils.isBlank(server.getPassword()) || StringUtils.isBlank(server.getUsername())) {
            return Optional.empty();
        }

        CredentialsProvider credentialsProvider = new UsernamePasswordCredentialsProvider(server.getUsername(), server.getPassword().toCharArray());
        return Optional.of(credentialsProvider);
    }

    private boolean needsUsernamePasswordCredentialsProvider(Server.ConnectionProtocol connectionProtocol) {
        return connectionProtocol == Server.ConnectionProtocol.HTTP || connectionProtocol == Server.ConnectionProtocol.HTTPS;
    }
}
