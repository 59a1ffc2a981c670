/*
 * Contract for persisting Server entities from a name, connection details and authentication
 * settings, and for finding them by id or host.
 */
package nl.meltenor.confluence.plugins.gitplugin.configuration.dao;

import java.util.List;
import java.util.Optional;

import nl.meltenor.confluence.plugins.gitplugin.core.Server;
import nl.meltenor.confluence.plugins.gitplugin.core.ServerAuthentication;
import nl.meltenor.confluence.plugins.gitplugin.core.ServerInfo;

public interface ServerDao {
    Server createServer(String name, ServerInfo serverInfo, ServerAuthentication serverAuthentication);

    void update(Server server, String name, ServerInfo serverInfo, ServerAuthentication serverAuthentication);

    List<Server> findAll();

    Optional<Server> get(int id);

    /**
     * Empty when no server has that host.
     */
    Optional<Server> getByHost(String host);

    void delete(Server server);
}
