package nl.meltenor.confluence.plugins.gitplugin.git.providers;

import javax.inject.Named;

import nl.meltenor.confluence.plugins.gitplugin.core.Repository;
import nl.meltenor.confluence.plugins.gitplugin.core.Server;

import org.eclipse.jgit.transport.URIish;

@Named
public class RepositoryUrlProvider {

    /**
     * Builds a Git URL from the server settings. The scheme is the lower-cased protocol name, so
     * SSH becomes "ssh". The user is added only for SSH, and the port only when one is configured.
     */
    public String getUrl(Repository repository) {
        URIish urish = new URIish()
                .setHost(repository.getServer().getHost())
                .setScheme(repository.getServer().getConnectionProtocol().toString().toLowerCase())
                .setPath(repository.getPath());

        if (repository.getServer().getConnectionProtocol() == Server.ConnectionProtocol.SSH) {
            urish = urish.setUser(repository.getServer().getUsername());
        }

        Integer port = repository.getServer().getPort();
        if (port != null) {
            urish = urish.setPort(port);
        }

        return urish.toString();
    }
}
