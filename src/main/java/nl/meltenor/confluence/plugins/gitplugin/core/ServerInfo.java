/*
 * Describes where a server is reached: a protocol, a host and an optional port. Jackson builds it
 * through the annotated constructor, and two instances are equal when all three fields match.
 */
package nl.meltenor.confluence.plugins.gitplugin.core;

import com.google.common.base.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class ServerInfo {

    @JsonProperty
    private Server.ConnectionProtocol protocol;

    @JsonProperty
    private String host;

    /**
     * The port is a boxed Integer so it can be absent. Objects.equal treats two null ports as
     * equal.
     */
    @JsonProperty
    private Integer port;

    @JsonCreator
    public ServerInfo(
        @JsonProperty(value = "protocol")  @Nonnull Server.ConnectionProtocol protocol,
        @JsonProperty(value = "host") @Nonnull String host,
        @JsonProperty(value = "port") @Nullable Integer port) {

        this.protocol = protocol;
        this.host = host;
        this.port = port;
    }

    public Server.ConnectionProtocol getProtocol() {
        return this.protocol;
    }

    public String getHost() {
        return this.host;
    }

    public Integer getPort() {
        return this.port;
    }

    /**
     * The classes must match exactly, then protocol, host and port are compared in turn, returning
     * false at the first difference.
     */
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (obj == null) {
            return false;
        } else {
            if (this.getClass().equals(obj.getClass())) {
                ServerInfo otherServerInfo = (ServerInfo) obj;
                if (!(Objects.equal(this.getProtocol(), otherServerInfo.getProtocol())))
                    return false;
                if (!(Objects.equal(this.getHost(), otherServerInfo.getHost())))
                    return false;
                if (!(Objects.equal(this.getPort(), otherServerInfo.getPort())))
                    return false;

                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Uses the same three fields as equals, so equal instances get equal hash codes.
     */
    public int hashCode() {
        return Objects.hashCode(protocol, host, port);
    }

}
