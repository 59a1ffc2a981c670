/*
 * Builds a JAXB-annotated REST view of a Server by copying its id and name and grouping its
 * connection and authentication fields into ServerInfo and ServerAuthentication objects. Passwords
 * are masked before they are stored, so a non-empty password is never held in this view.
 * Collections of servers are converted through the nested Transformer, which calls the constructor
 * for each element.
 */
package nl.meltenor.confluence.plugins.gitplugin.configuration.rest;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Collections2;

import java.util.Collection;

import javax.annotation.Nullable;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import nl.meltenor.confluence.plugins.gitplugin.core.Server;
import nl.meltenor.confluence.plugins.gitplugin.core.ServerAuthentication;
import nl.meltenor.confluence.plugins.gitplugin.core.ServerInfo;

@XmlRootElement
public class RestServer {

    /**
     * Guava's Collections2.transform returns a live view rather than a copy, so each RestServer is
     * built when the element is read and again on every later iteration.
     */
    public static Collection<RestServer> collection(Collection<? extends Server> servers) {
        return Collections2.transform(servers, new Transformer());
    }

    public static class Transformer implements Function<Server, RestServer> {

        @Nullable
        @Override
        public RestServer apply(@Nullable Server server) {
            // A null server reaches the constructor, where checkNotNull throws a
            // NullPointerException.
            return new RestServer(server);
        }
    }
    /**
     * Replaces any non-empty password in the serialized output.
     */
    public static final String PASSWORD_MASK = "#####";

    @XmlElement
    private Integer id;

    @XmlElement
    private String name;

    @XmlElement
    private ServerInfo serverInfo;

    @XmlElement
    private ServerAuthentication serverAuthentication;

    public RestServer(Server server) {
        // Rejects null before any getter is called on the server.
        Preconditions.checkNotNull(server);
        this.id = server.getID();
        this.name = server.getName();
        this.serverInfo = new ServerInfo(server.getConnectionProtocol(), server.getHost(), server.getPort());
        // The password goes through getMaskedPassword first, so the real value is never kept in
        // this view.
        this.serverAuthentication = new ServerAuthentication(server.getAuthenticationMethod(), server.getSshKey(), server.getUsername(), getMaskedPassword(server.getPassword()));
    }

    public Integer getId() {
        return id;
    }
    public String getName() {
        return name;
    }

    public ServerInfo getServerInfo() {
        return serverInfo;
    }

    public ServerAuthentication getServerAuthentication() {
        return serverAuthentication;
    }

    /**
     * Returns PASSWORD_MASK for any non-empty password and returns null or an empty string
     * unchanged. For example, "secret" becomes "#####" and "" stays "". This lets a client tell
     * whether a password is set without seeing it.
     */
    private String getMaskedPassword(String password) {
        if (!Strings.isNullOrEmpty(password)) {
            return PASSWORD_MASK;
        }
        return password;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setServerInfo(ServerInfo serverInfo) {
        this.serverInfo = serverInfo;
    }

    public void setServerAuthentication(ServerAuthentication serverAuthentication) {
        this.serverAuthentication = serverAuthentication;
    }
}
