/*
 * JAXB-bound value holding a server's authentication method and the credentials for it. The fields
 * carry @XmlElement, so they are marshalled directly. The no-argument constructor starts with
 * NO_AUTHENTICATION and null credentials, and the full constructor accepts null for any
 * credential. Equality and hashing compare all four fields.
 */
package nl.meltenor.confluence.plugins.gitplugin.core;

import com.google.common.base.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ServerAuthentication {

  @XmlElement
  private Server.AuthenticationMethod authenticationMethod;

  @XmlElement
  private String privateKey;

  @XmlElement
  private String username;

  @XmlElement
  private String password;

  /**
   * JAXB needs this no-argument constructor to create instances when unmarshalling. Setting the
   * method here keeps it non-null even when the input omits it.
   */
  public ServerAuthentication() {
    authenticationMethod = Server.AuthenticationMethod.NO_AUTHENTICATION;
  }

  public ServerAuthentication(@Nonnull Server.AuthenticationMethod authenticationMethod,
                              @Nullable String privateKey, @Nullable String username, @Nullable String password) {
    this.authenticationMethod = authenticationMethod;
    this.privateKey = privateKey;
    this.username = username;
    this.password = password;
  }

  public Server.AuthenticationMethod getAuthenticationMethod() {
    return authenticationMethod;
  }

  public String getPrivateKey() {
    return privateKey;
  }

  public String getUsername() {
    return username;
  }

  public String getPassword() {
    return password;
  }

  public void setAuthenticationMethod(Server.AuthenticationMethod authenticationMethod) {
    this.authenticationMethod = authenticationMethod;
  }

  public void setPrivateKey(String privateKey) {
    this.privateKey = privateKey;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this)
      return true;
    if (obj == null)
      return false;
    // Comparing exact classes means an instance never equals an instance of a subclass.
    // Objects.equal treats two null fields as equal, so two default instances are equal.
    if (this.getClass().equals(obj.getClass())) {
      ServerAuthentication otherServerAuthentication = (ServerAuthentication) obj;
      if (!Objects.equal(this.getAuthenticationMethod(), otherServerAuthentication.getAuthenticationMethod()))
        return false;
      if (!Objects.equal(this.getPrivateKey(), otherServerAuthentication.getPrivateKey()))
        return false;
      if (!Objects.equal(this.getUsername(), otherServerAuthentication.getUsername()))
        return false;
      if (!Objects.equal(this.getPassword(), otherServerAuthentication.getPassword()))
        return false;
      return true;
    }
    return false;
  }

  @Override
  public int hashCode() {
    // The hash uses the same four fields that equals compares, so equal instances always get equal
    // hash codes.
    return Objects.hashCode(authenticationMethod, privateKey, username, password);
  }

  public void setPassword(String password) {
    this.password = password;
  }
}
