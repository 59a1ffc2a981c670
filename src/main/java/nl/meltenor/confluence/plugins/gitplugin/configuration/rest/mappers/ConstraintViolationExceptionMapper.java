/*
 * Turns a ConstraintViolationException into an HTTP 422 response whose body is the validation
 * errors the exception carries, so clients get them in place of a generic error.
 */
package nl.meltenor.confluence.plugins.gitplugin.configuration.rest.mappers;

import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import nl.meltenor.confluence.plugins.gitplugin.exceptions.ConstraintViolationException;

/**
 * Maps {@link ConstraintViolationException} instances into HTTP responses.
 */
@Provider
public class ConstraintViolationExceptionMapper implements
    ExceptionMapper<ConstraintViolationException> {

    @Override
    public Response toResponse(ConstraintViolationException exception) {
        // The errors object becomes the response body without change, so its structure is what
        // clients see.
        return Response.status(422).entity(exception.getValidationErrors()).build();
    }

}
