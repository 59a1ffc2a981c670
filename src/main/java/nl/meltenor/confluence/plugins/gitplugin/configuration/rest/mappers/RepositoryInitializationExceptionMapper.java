/*
 * Maps a RepositoryInitializationException to HTTP 500 with a translated RestError, logging the
 * repository name and URI at warn level. RepositoryServiceImpl.create throws this exception when
 * it cannot set the last-indexed timestamp.
 */
package nl.meltenor.confluence.plugins.gitplugin.configuration.rest.mappers;

import com.atlassian.sal.api.message.I18nResolver;
import com.google.common.base.Preconditions;

import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import javax.annotation.Nonnull;

import nl.meltenor.confluence.plugins.gitplugin.exceptions.RestError;
import nl.meltenor.confluence.plugins.gitplugin.git.exception.RepositoryInitializationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps {@link RepositoryInitializationException} instances into HTTP responses.
 */
@Provider
public class RepositoryInitializationExceptionMapper
    implements ExceptionMapper<RepositoryInitializationException> {

    private final I18nResolver i18nResolver;

    public RepositoryInitializationExceptionMapper(
        @Nonnull final I18nResolver i18nResolver) {
        this.i18nResolver = Preconditions.checkNotNull(i18nResolver);
    }

    private static final Logger LOG = LoggerFactory
        .getLogger(RepositoryInitializationExceptionMapper.class);

    @Override
    public Response toResponse(RepositoryInitializationException e) {
        // Only the name and URI go to the log. The exception and its stack trace are not logged
        // here.
        LOG.warn("Unable to clone repository '{}' ({})", e.getRepositoryName(),
                e.getRepositoryUri());
        // e.getMessage() is used as the i18n key for the client-facing text. The resolver's output
        // becomes the RestError message.
        return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                       .entity(new RestError(this.i18nResolver.getText(e.getMessage()))).build();
    }

}
