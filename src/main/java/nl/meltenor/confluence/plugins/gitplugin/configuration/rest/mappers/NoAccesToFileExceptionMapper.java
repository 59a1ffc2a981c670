/*
 * Maps a NoAccesToFileException to HTTP 401 Unauthorized, with the exception message in a
 * RestError body.
 */
package nl.meltenor.confluence.plugins.gitplugin.configuration.rest.mappers;

import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import nl.meltenor.confluence.plugins.gitplugin.exceptions.NoAccesToFileException;
import nl.meltenor.confluence.plugins.gitplugin.exceptions.RestError;

/**
 * Maps {@link NoAccesToFileException} instances into HTTP responses.
 */
@Provider
public class NoAccesToFileExceptionMapper implements ExceptionMapper<NoAccesToFileException> {

    @Override
    public Response toResponse(NoAccesToFileException e) {
        // The message is not run through an I18nResolver, so whatever text the exception carries
        // reaches the client unchanged.
        RestError restError = new RestError(e.getMessage());
        return Response.status(Response.Status.UNAUTHORIZED).entity(restError).build();
    }

}
