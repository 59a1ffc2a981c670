/*
 * Wraps a Server entity so that its password is stored Base64-encoded. setPassword encodes the
 * UTF-8 bytes before storing them, and getPassword decodes the stored value back to text.
 */
package nl.meltenor.confluence.plugins.gitplugin.core;

import com.google.common.base.Charsets;

import org.apache.commons.codec.binary.Base64;

public class ServerImpl {

  private Server server;

  public ServerImpl(Server server) {
    this.server = server;
  }

  public String getPassword() {
    return decodeBase64(this.server.getPassword());
  }

  public void setPassword(String password) {
    this.server.setPassword(encodeBase64(password));
  }

  private String encodeBase64(String text) {
    // null passes through both encoding and decoding unchanged, so an unset password stays null.
    if (text == null) return null;
    return new String(Base64.encodeBase64(text.getBytes(Charsets.UTF_8)), Charsets.UTF_8);
  }

  private String decodeBase64(String text) {
    if (text == null) return null;
    return new String(Base64.decodeBase64(text.getBytes(Charsets.UTF_8)), Charsets.UTF_8);
  }
}
