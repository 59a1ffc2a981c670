/*
 * Wraps a single string as a JAXB root element whose only child element, contents, comes from the
 * getter.
 */
package nl.meltenor.confluence.plugins.gitplugin.configuration.rest;

import javax.annotation.Nonnull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestFile {

  private final String contents;

  public RestFile(@Nonnull String contents) {
    this.contents = contents;
  }

  @XmlElement
  public String getContents() {
    return contents;
  }
}
