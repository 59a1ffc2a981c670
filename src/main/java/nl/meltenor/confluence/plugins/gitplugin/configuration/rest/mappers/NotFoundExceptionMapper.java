/*
 * Maps AbstractNotFoundException and its subtypes to HTTP 404, unless a closer mapper exists for a
 * subtype. The body is a RestError holding the translated message.
 */
package nl.meltenor.confluence.plugins.gitplugin.configuration.rest.mappers;

import com.atlassian.sal.api.message.I18nResolver;
import com.google.common.base.Preconditions;

import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import javax.annotation.Nonnull;

import nl.meltenor.confluence.plugins.gitplugin.exceptions.AbstractNotFoundException;
import nl.meltenor.confluence.plugins.gitplugin.exceptions.RestError;

/**
 * Maps {@link AbstractNotFoundException} instances into HTTP responses.
 */
@Provider
public class NotFoundExceptionMapper implements ExceptionMapper<AbstractNotFoundException> {

    @Nonnull
    private final I18nResolver i18nResolver;

    public NotFoundExceptionMapper(@Nonnull final I18nResolver i18nResolver) {
        // Fails at construction if no resolver is injected, so toResponse can use it without a
        // null check.
        this.i18nResolver = Preconditions.checkNotNull(i18nResolver);
    }

    @Override
    public Response toResponse(AbstractNotFoundException e) {
        // getI18nMessage supplies a key rather than display text. The resolver turns that key into
        // the text wrapped in the RestError.
        String message = this.i18nResolver.getText(e.getI18nMessage());

        RestError restError = new RestError(message);
        return Response.status(Response.Status.NOT_FOUND).entity(restError).build();
    }

}
