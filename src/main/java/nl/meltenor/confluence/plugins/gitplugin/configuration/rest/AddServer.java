/*
 * Carries a server definition for the REST layer. The paired annotations let both Jackson 2 and
 * the older Codehaus Jackson read and write it. The JSON creator takes only name, serverInfo and
 * serverAuthentication, so id stays null for deserialized requests. The four-argument constructor
 * is for callers that already know the id.
 */
package nl.meltenor.confluence.plugins.gitplugin.configuration.rest;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Strings;

import nl.meltenor.confluence.plugins.gitplugin.core.ServerAuthentication;
import nl.meltenor.confluence.plugins.gitplugin.core.ServerInfo;

public class AddServer {
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private Integer id;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private String name;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private ServerInfo serverInfo;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private ServerAuthentication serverAuthentication;

    /**
     * Fills every field, including id, which the JSON creator never sets.
     */
    public AddServer(Integer id, String name, ServerInfo serverInfo, ServerAuthentication serverAuthentication) {
        this.id = id;
        this.name = name;
        this.serverInfo = serverInfo;
        this.serverAuthentication = serverAuthentication;
    }

    @JsonCreator
    @org.codehaus.jackson.annotate.JsonCreator
    public AddServer(@JsonProperty("name") @org.codehaus.jackson.annotate.JsonProperty("name") String name, @JsonProperty("serverInfo") @org.codehaus.jackson.annotate.JsonProperty("serverInfo") ServerInfo serverInfo, @JsonProperty("serverAuthentication") @org.codehaus.jackson.annotate.JsonProperty("serverAuthentication") ServerAuthentication serverAuthentication) {
        this.name = name;
        this.serverInfo = serverInfo;
        this.serverAuthentication = serverAuthentication;
    }

    public Integer getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public ServerInfo getServerInfo() {
        return this.serverInfo;
    }

    public ServerAuthentication getServerAuthentication() {
        return this.serverAuthentication;
    }

    /**
     * True only when the password is exactly RestServer.PASSWORD_MASK. A null or empty password
     * returns false before the equals check is reached; for example, "" gives false.
     */
    public boolean hasMaskedPassword() {
        if (Strings.isNullOrEmpty(getServerAuthentication().getPassword())) {
            return false;
        }
        return getServerAuthentication().getPassword().equals(RestServer.PASSWORD_MASK);
    }
}
