/*
 * Persists Git server definitions through Active Objects. createServer inserts the row from a name
 * plus ServerInfo (host, protocol and optional port), copies credentials from ServerAuthentication
 * through setAuthentication, and saves once at the end. update overwrites the same fields on an
 * existing entity in the same order before saving. Reads return Optional or new lists, and
 * getByHost yields at most one server.
 */
package nl.meltenor.confluence.plugins.gitplugin.configuration.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.DBParam;
import net.java.ao.Query;

import nl.meltenor.confluence.plugins.gitplugin.core.Server;
import nl.meltenor.confluence.plugins.gitplugin.core.ServerAuthentication;
import nl.meltenor.confluence.plugins.gitplugin.core.ServerInfo;

import org.apache.commons.lang3.ArrayUtils;

@Named
public class ActiveObjectsServerDao implements ServerDao {
    private final ActiveObjects ao;

    @Inject
    public ActiveObjectsServerDao(@ComponentImport ActiveObjects ao) {
        this.ao = Preconditions.checkNotNull(ao);
    }

    /**
     * Inserts only the required columns, with the authentication method defaulting to
     * NO_AUTHENTICATION. It does not call save, so the later save in createServer persists the
     * port and credentials set afterwards.
     */
    private Server create(String name, String host, Server.ConnectionProtocol connectionProtocol, @Nullable Integer port) {
        Preconditions.checkNotNull(name, "name cannot be null");
        Preconditions.checkNotNull(host, "uri cannot be null");

        Server server = this.ao.create(Server.class,
                new DBParam("NAME", name),
                new DBParam("HOST", host),
                new DBParam("CONNECTION_PROTOCOL", connectionProtocol),
                new DBParam("AUTHENTICATION_METHOD", Server.AuthenticationMethod.NO_AUTHENTICATION));

        // With a null port, setPort is not called at all.
        if (port != null) {
            server.setPort(port);
        }

        return server;
    }

    @Override
    public Server createServer(String name, ServerInfo serverInfo, ServerAuthentication serverAuthentication) {
        Server server = create(name, serverInfo.getHost(), serverInfo.getProtocol(), serverInfo.getPort());

        setAuthentication(server, serverAuthentication);

        server.save();

        return server;
    }

    @Override
    public void update(Server server, String name, ServerInfo serverInfo, ServerAuthentication serverAuthentication) {
        server.setName(name);
        server.setHost(serverInfo.getHost());
        // Unlike create, the port is written here even when it is null.
        server.setPort(serverInfo.getPort());
        server.setConnectionProtocol(serverInfo.getProtocol());

        setAuthentication(server, serverAuthentication);

        server.save();
    }

    @Override
    public List<Server> findAll() {
        return Lists.newArrayList(this.ao.find(Server.class));
    }

    @Override
    public Optional<Server> get(int id) {
        Server server = this.ao.get(Server.class, id);
        return Optional.ofNullable(server);
    }

    @Override
    public Optional<Server> getByHost(String host) {
        // Because of limit(1), if several servers share a host, only the first row the database
        // returns is used.
        Server[] results = this.ao.find(Server.class, Query.select().where("HOST = ?", host).limit(1));
        if (ArrayUtils.isEmpty(results)) {
            return Optional.empty();
        }

        return Optional.of(results[0]);
    }

    @Override
    public void delete(Server server) {
        this.ao.delete(server);
    }

    /**
     * Always overwrites the method, but copies credentials only for the two methods that use them.
     * SELECT_PRIVATE_KEY sets the key, username and password, and USERNAME_PASSWORD sets only the
     * username and password. For any other method the stored username, password and key are left
     * as they were.
     */
    private void setAuthentication(Server server, ServerAuthentication serverAuthentication) {
        server.setAuthenticationMethod(serverAuthentication.getAuthenticationMethod());

        if (Server.AuthenticationMethod.SELECT_PRIVATE_KEY.equals(serverAuthentication.getAuthenticationMethod())) {
            server.setSshKey(serverAuthentication.getPrivateKey());
            server.setUsername(serverAuthentication.getUsername());
            server.setPassword(serverAuthentication.getPassword());
        } else if (Server.AuthenticationMethod.USERNAME_PASSWORD.equals(serverAuthentication.getAuthenticationMethod())) {
            server.setUsername(serverAuthentication.getUsername());
            server.setPassword(serverAuthentication.getPassword());
        }
    }
}
