/*
 * Error body holding a single message, annotated for both Jackson packages and for JAXB so that
 * each of these serializers outputs the message.
 */
package nl.meltenor.confluence.plugins.gitplugin.exceptions;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nonnull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestError {

  @JsonProperty
  @org.codehaus.jackson.annotate.JsonProperty
  private final String message;

  public RestError(@Nonnull final String message) {
    this.message = message;
  }

  @XmlElement
  public String getMessage() {
    return message;
  }

}
