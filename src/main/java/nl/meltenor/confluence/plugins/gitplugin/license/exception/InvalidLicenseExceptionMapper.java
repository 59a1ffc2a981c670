/*
 * JAX-RS provider that turns an InvalidLicenseException raised in a REST resource into a 401
 * Unauthorized response. The exception message is an i18n key, so it is resolved to localized text
 * before being wrapped in a RestError body.
 */
package nl.meltenor.confluence.plugins.gitplugin.license.exception;

import com.atlassian.sal.api.message.I18nResolver;

import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import nl.meltenor.confluence.plugins.gitplugin.exceptions.RestError;

@Provider
public class InvalidLicenseExceptionMapper implements ExceptionMapper<InvalidLicenseException> {

    private final I18nResolver i18nResolver;

    public InvalidLicenseExceptionMapper(I18nResolver i18nResolver) {
        this.i18nResolver = i18nResolver;
    }

    @Override
    public Response toResponse(InvalidLicenseException exception) {
        return Response
                .status(Response.Status.UNAUTHORIZED)
                .entity(new RestError(i18nResolver.getText(exception.getMessage())))
                .build();
    }
}
