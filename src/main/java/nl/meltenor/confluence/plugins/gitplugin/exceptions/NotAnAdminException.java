package nl.meltenor.confluence.plugins.gitplugin.exceptions;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

/**
 * Thrown when the current user is no Confluence administrator. It carries its own 403 response,
 * which the WebApplicationException mapper passes on.
 */
public class NotAnAdminException extends WebApplicationException {

  public NotAnAdminException() {
    super(Response.Status.FORBIDDEN);
  }

}
