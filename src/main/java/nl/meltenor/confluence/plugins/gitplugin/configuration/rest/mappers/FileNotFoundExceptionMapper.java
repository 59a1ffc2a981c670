/*
 * Maps a FileNotFoundException to HTTP 412 Precondition Failed with the exception message in a
 * RestError body, after logging that message at debug level.
 */
package nl.meltenor.confluence.plugins.gitplugin.configuration.rest.mappers;

import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import java.io.FileNotFoundException;

import nl.meltenor.confluence.plugins.gitplugin.exceptions.RestError;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Provider
public class FileNotFoundExceptionMapper implements ExceptionMapper<FileNotFoundException> {

    private static final Logger LOG = LoggerFactory.getLogger(FileNotFoundExceptionMapper.class);

    @Override
    public Response toResponse(FileNotFoundException e) {
        LOG.debug(e.getMessage());
        // Unlike NotFoundExceptionMapper, the message is not passed through an I18nResolver, so
        // clients see the exception text verbatim.
        RestError restError = new RestError(e.getMessage());
        return Response.status(Response.Status.PRECONDITION_FAILED).entity(restError).build();
    }
}
