/*
 * Fallback mapper for any Throwable. JAX-RS picks the mapper whose exception type is closest to
 * the thrown one, so this mapper only handles exceptions that have no more specific mapper.
 * Read-only mode becomes a 503, and everything else becomes a 500 with a localized RestError.
 */
package nl.meltenor.confluence.plugins.gitplugin.configuration.rest.mappers;

import com.atlassian.confluence.api.service.exceptions.ReadOnlyException;
import com.atlassian.sal.api.message.I18nResolver;
import com.google.common.base.Preconditions;

import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import javax.annotation.Nonnull;

import nl.meltenor.confluence.plugins.gitplugin.exceptions.RestError;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Allows us to specify what should happen as a result of certain exceptions being thrown in the
 * Git Rest ExceptionMapper class.
 *
 */
@Provider
public class GlobalExceptionMapper implements ExceptionMapper<Throwable> {
    private final I18nResolver i18nResolver;

    public GlobalExceptionMapper(@Nonnull I18nResolver i18nResolver) {
        this.i18nResolver = Preconditions.checkNotNull(i18nResolver);
    }

    private static final Logger LOG = LoggerFactory.getLogger(GlobalExceptionMapper.class);

    @Override
    public Response toResponse(Throwable exception) {
        // Confluence read-only mode is on.
        if (exception instanceof ReadOnlyException) {
            // ReadOnlyException is tested first, so it becomes 503 Service Unavailable with a
            // fixed English message instead of falling into the 500 path with its stack trace
            // logged.
            LOG.warn("Read-only mode is currently enabled");
            return Response.status(Response.Status.SERVICE_UNAVAILABLE)
                           .entity(new RestError("Read-Only mode is currently enabled.")).build();
        }

        LOG.warn("There was an unexpected error in the Git Rest Resource thrown.", exception);

        // The exception message itself is passed to getText as an i18n key. The generic
        // 'gitplugin.macro.unexpectederror' key is used only when the message is null.
        return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(
            new RestError(i18nResolver.getText(exception.getMessage() == null ? "gitplugin.macro.unexpectederror" : exception.getMessage()))
        ).build();
    }
}
