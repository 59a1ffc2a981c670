/*
 * Holds the credentials used to authenticate against a server, which Jackson builds from JSON
 * through the annotated constructor. The authentication method decides which of the other three
 * fields must hold text. The three is-checks each report whether one field satisfies that rule.
 * Equality and hashing cover all four fields. The password is the only field that can be changed
 * after construction.
 */
package nl.meltenor.confluence.plugins.gitplugin.core;

import com.google.common.base.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

public class ServerAuthentication {

    @JsonProperty
    private Server.AuthenticationMethod authenticationMethod;

    private String privateKey;

    private String username;

    private String password;

    @JsonIgnore
    public boolean isUsername() {
        if (this.authenticationMethod == null) {
            return true;
        } else if (this.authenticationMethod.equals(Server.AuthenticationMethod.USERNAME_PASSWORD)) {
            return StringUtils.isNotBlank(this.username);
        } else {
            return true;
        }
    }

    /**
     * Applies the same rule as isUsername to the password: it must hold text only under
     * USERNAME_PASSWORD.
     */
    @JsonIgnore
    public boolean isPassword() {
        if (this.authenticationMethod == null) {
            return true;
        } else if (this.authenticationMethod.equals(Server.AuthenticationMethod.USERNAME_PASSWORD)) {
            return StringUtils.isNotBlank(this.password);
        } else {
            return true;
        }
    }

    /**
     * The private key must hold text only under SELECT_PRIVATE_KEY. With any other method, or a
     * null method, this returns true.
     */
    @JsonIgnore
    public boolean isPrivateKey() {
        if (this.authenticationMethod == null) {
            return true;
        } else if (this.authenticationMethod.equals(Server.AuthenticationMethod.SELECT_PRIVATE_KEY)) {
            return StringUtils.isNotBlank(this.privateKey);
        } else {
            return true;
        }
    }

    /**
     * All arguments are stored as given, with no checks, so null or blank values reach the
     * is-checks, which judge them.
     */
    @JsonCreator
    public ServerAuthentication(
        @JsonProperty(value = "authenticationMethod") @Nonnull Server.AuthenticationMethod authenticationMethod,
        @JsonProperty(value = "privateKey") @Nullable String privateKey,
        @JsonProperty(value = "username") @Nullable String username,
        @JsonProperty(value = "password") @Nullable String password) {

        this.authenticationMethod = authenticationMethod;
        this.privateKey = privateKey;
        this.username = username;
        this.password = password;
    }

    public Server.AuthenticationMethod getAuthenticationMethod() {
        return this.authenticationMethod;
    }

    @JsonProperty
    public String getPrivateKey() {
        return privateKey;
    }

    @JsonProperty
    public String getUsername() {
        return this.username;
    }

    @JsonProperty
    public String getPassword() {
        return this.password;
    }

    /**
     * Compares all four fields, the password included, with null-safe equality. The classes must
     * match exactly, so a subclass instance never equals a plain one.
     */
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (obj == null) {
            return false;
        } else {
            if (this.getClass().equals(obj.getClass())) {
                ServerAuthentication otherServerAuthentication = (ServerAuthentication) obj;
                if (!(Objects.equal(this.getAuthenticationMethod(), otherServerAuthentication.getAuthenticationMethod())))
                    return false;
                if (!(Objects.equal(this.getPrivateKey(), otherServerAuthentication.getPrivateKey())))
                    return false;
                if (!(Objects.equal(this.getUsername(), otherServerAuthentication.getUsername())))
                    return false;
                if (!(Objects.equal(this.getPassword(), otherServerAuthentication.getPassword())))
                    return false;

                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Hashes the same four fields that equals compares, which keeps the equals and hashCode
     * contract.
     */
    public int hashCode() {
        return Objects.hashCode(authenticationMethod, privateKey, username, password);
    }

    /**
     * Changing the password changes equals and hashCode, so don't call this while the object is a
     * key in a hash-based collection.
     */
    public void setPassword(String password) {
        this.password = password;
    }
}
