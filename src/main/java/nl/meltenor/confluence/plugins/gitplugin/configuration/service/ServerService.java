/*
 * Declares transactional operations on Git server records: creating or updating a server from a
 * name, connection info and authentication, listing all servers, finding one by id or host, and
 * deleting. The lookups return Optional rather than a nullable server.
 */
package nl.meltenor.confluence.plugins.gitplugin.configuration.service;

import com.atlassian.activeobjects.tx.Transactional;

import java.util.List;
import java.util.Optional;

import nl.meltenor.confluence.plugins.gitplugin.core.Server;
import nl.meltenor.confluence.plugins.gitplugin.core.ServerAuthentication;
import nl.meltenor.confluence.plugins.gitplugin.core.ServerInfo;

@Transactional
public interface ServerService {

    Server createServer(String name, ServerInfo serverInfo, ServerAuthentication serverAuthentication);

    void update(Server server, String name, ServerInfo serverInfo, ServerAuthentication serverAuthentication);

    List<Server> all();

    Optional<Server> get(int id);

    Optional<Server> getByHost(String host);

    void delete(Server server);
}
