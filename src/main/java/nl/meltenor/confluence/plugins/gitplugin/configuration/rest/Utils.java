/*
 * Resolves string ids from REST requests into stored repositories and servers, and checks whether
 * the caller has administrator rights. Each lookup parses the id, asks the matching service, and
 * turns an empty result into a typed not-found exception that carries an i18n message key. The
 * platform API is taken from the compatibility layer once, in the constructor, and reused for
 * every permission check.
 */
package nl.meltenor.confluence.plugins.gitplugin.configuration.rest;

import java.util.Optional;

import javax.inject.Inject;
import javax.inject.Named;

import nl.meltenor.confluence.plugins.compat.CompatibilityApi;
import nl.meltenor.confluence.plugins.compat.ConfluencePlatformApi;
import nl.meltenor.confluence.plugins.gitplugin.I18nMessage;
import nl.meltenor.confluence.plugins.gitplugin.configuration.service.RepositoryService;
import nl.meltenor.confluence.plugins.gitplugin.configuration.service.ServerService;
import nl.meltenor.confluence.plugins.gitplugin.core.Repository;
import nl.meltenor.confluence.plugins.gitplugin.core.Server;
import nl.meltenor.confluence.plugins.gitplugin.exceptions.NotAnAdminException;
import nl.meltenor.confluence.plugins.gitplugin.exceptions.RepositoryNotFoundException;
import nl.meltenor.confluence.plugins.gitplugin.exceptions.ServerNotFoundException;

@Named
public class Utils {

    private final ServerService serverService;
    private final RepositoryService repositoryService;

    private final ConfluencePlatformApi confluencePlatformApi;

    @Inject
    public Utils(ServerService serverService, RepositoryService repositoryService, CompatibilityApi compatibilityApi) {
        this.serverService = serverService;
        this.repositoryService = repositoryService;
        // The platform API is fetched once here instead of on every permission check.
        this.confluencePlatformApi = compatibilityApi.getConfluencePlatformApi();
    }

    /**
     * Integer.parseInt throws NumberFormatException for input such as "abc" or null. For "7",
     * repositoryService.get(7) is queried, and an empty Optional becomes
     * RepositoryNotFoundException.
     */
    public Repository repositoryIdToRepository(String repositoryId) {
        final Optional<Repository> optional = repositoryService.get(Integer.parseInt(repositoryId));
        if (!optional.isPresent()) {
            throw new RepositoryNotFoundException(new I18nMessage("gitplugin.repository.nonexisting"));
        }

        return optional.get();
    }

    /**
     * Works the same way as repositoryIdToRepository. A numeric id with no stored server throws
     * ServerNotFoundException with the key gitplugin.server.nonexisting.
     */
    public Server serverIdToServer(String serverId) {
        final Optional<Server> optional = serverService.get(Integer.parseInt(serverId));
        if (!optional.isPresent()) {
            throw new ServerNotFoundException(new I18nMessage("gitplugin.server.nonexisting"));
        }

        return optional.get();
    }

    /**
     * Returns normally only when the platform reports the caller as a Confluence administrator;
     * otherwise it throws NotAnAdminException.
     */
    public void checkAdminPermission() {
        if (!confluencePlatformApi.isConfluenceAdministrator()) {
            throw new NotAnAdminException();
        }
    }

}
