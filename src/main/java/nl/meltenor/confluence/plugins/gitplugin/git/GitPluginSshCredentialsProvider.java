/*
 * Answers JGit credential requests for one Server without prompting. supports() accepts a request
 * only when every item is a string item. get() then sends each string item to a helper that fills
 * it with the password only when the server uses SSH.
 */
package nl.meltenor.confluence.plugins.gitplugin.git;

import nl.meltenor.confluence.plugins.gitplugin.core.Server;

import org.eclipse.jgit.errors.UnsupportedCredentialItem;
import org.eclipse.jgit.transport.CredentialItem;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.URIish;

/**
 * A non-interactive provider that answers string prompts with the server password, but only for
 * SSH servers.
 */
public class GitPluginSshCredentialsProvider extends CredentialsProvider {

    /**
     * Read on every get call rather than copied at construction.
     */
    Server server;

    public GitPluginSshCredentialsProvider(Server server) {
        this.server = server;
    }

    @Override
    public boolean isInteractive() {
        return false;
    }

    @Override
    public boolean supports(CredentialItem... items) {
        // An empty item list passes the loop, so supports() returns true.
        for (CredentialItem item : items) {
            if (!(item instanceof CredentialItem.StringType)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean get(URIish uri, CredentialItem... items) throws UnsupportedCredentialItem {
        // Non-string items are left unset, yet the request still reports success.
        for (CredentialItem item : items) {
            if (item instanceof CredentialItem.StringType) {
                handleStringTypeCredentialItem(server, (CredentialItem.StringType) item);
            }
        }
        return true;
    }

    private void handleStringTypeCredentialItem(Server server, CredentialItem.StringType item) {
        // For any other protocol the string item also stays unset, while get still returns true.
        if (server.getConnectionProtocol().equals(Server.ConnectionProtocol.SSH)) {
            item.setValue(server.getPassword());
        }
    }
}
