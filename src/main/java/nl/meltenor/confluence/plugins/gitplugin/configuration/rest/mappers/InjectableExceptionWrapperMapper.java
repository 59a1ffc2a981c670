/*
 * Intercepts WebApplicationException and rewrites those caused by an InjectableExceptionWrapper
 * into 404 responses with a localized RestError. Any other WebApplicationException keeps the
 * response it already carries.
 */
package nl.meltenor.confluence.plugins.gitplugin.configuration.rest.mappers;

import com.atlassian.sal.api.message.I18nResolver;
import com.google.common.base.Preconditions;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import javax.annotation.Nonnull;

import nl.meltenor.confluence.plugins.gitplugin.exceptions.InjectableExceptionWrapper;
import nl.meltenor.confluence.plugins.gitplugin.exceptions.RestError;

/**
 * Maps {@link InjectableExceptionWrapper} instances into HTTP responses.
 */
@Provider
public class InjectableExceptionWrapperMapper implements
    ExceptionMapper<WebApplicationException> {

    @Nonnull
    private final I18nResolver i18nResolver;

    public InjectableExceptionWrapperMapper(@Nonnull final I18nResolver i18nResolver) {
        this.i18nResolver = Preconditions.checkNotNull(i18nResolver);
    }

    @Override
    public Response toResponse(WebApplicationException exception) {
        // The cause's class must equal InjectableExceptionWrapper exactly. A subclass of it does
        // not match and falls through to the exception's own response.
        if (exception.getCause() != null && exception.getCause().getClass().equals(
                InjectableExceptionWrapper.class)) {

            // The key sits two levels down: the message of the wrapper's own cause is the i18n key
            // that gets translated.
            String message = this.i18nResolver.getText(
                exception.getCause().getCause().getMessage());

            return Response.status(Response.Status.NOT_FOUND).entity(
                    new RestError(message))
                           .build();
        }

        return exception.getResponse();
    }

}
