/*
 * Validates the authentication part of a server definition and returns the set of errors found.
 * validate checks in layers: a null ServerAuthentication, or a null authentication method, yields
 * just that single error. Otherwise the credential checks run, and each applies only to the method
 * it belongs to. Credential errors use field names with a "serverAuthentication-" prefix, while
 * the top-level null error uses "serverAuthentication".
 */
package nl.meltenor.confluence.plugins.gitplugin.validation;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.google.common.collect.Sets;

import java.util.Optional;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;

import nl.meltenor.confluence.plugins.gitplugin.core.Server;
import nl.meltenor.confluence.plugins.gitplugin.core.ServerAuthentication;
import nl.meltenor.confluence.plugins.gitplugin.exceptions.ValidationError;

@Named
public class ServerAuthenticationValidator extends Validator {

    @Inject
    public ServerAuthenticationValidator(@ComponentImport I18nResolver i18nResolver) {
        super(i18nResolver);
    }

    public Set<ValidationError> validate(ServerAuthentication serverAuthentication) {
        Set<Optional<ValidationError>> validationErrors;

        Optional<ValidationError> authenticationNotNull = validateNotNull(serverAuthentication, "serverAuthentication");

        // The method must be non-null before the credentials are checked, because each credential
        // check compares against it to decide whether it applies.
        if (!authenticationNotNull.isPresent()) {
            Optional<ValidationError> authenticationMethodNotNull = validateServerAuthenticationMethod(serverAuthentication);
            if (!authenticationMethodNotNull.isPresent()) {
                // For USERNAME_PASSWORD this can report both username and password; for
                // SELECT_PRIVATE_KEY it reports only the private key. Any other method yields no
                // errors at all.
                validationErrors = Sets.newHashSet(
                        validateServerAuthenticationUsername(serverAuthentication),
                        validateServerAuthenticationPassword(serverAuthentication),
                        validateServerAuthenticationPrivateKey(serverAuthentication)
                );
            } else {
                validationErrors = Sets.newHashSet(
                        authenticationMethodNotNull
                );
            }
        } else {
            validationErrors = Sets.newHashSet(
                    authenticationNotNull
            );
        }

        return createValidationErrorSet(validationErrors);
    }

    private Optional<ValidationError> validateServerAuthenticationMethod(ServerAuthentication serverAuthentication) {
        return validateNotNull(serverAuthentication.getAuthenticationMethod(), "serverAuthentication-authenticationMethod");
    }

    /**
     * Blank covers null, empty and whitespace-only values, since StringUtils.isBlank is true for
     * each.
     */
    private Optional<ValidationError> validateServerAuthenticationUsername(ServerAuthentication serverAuthentication) {
        if (serverAuthentication.getAuthenticationMethod() == Server.AuthenticationMethod.USERNAME_PASSWORD) {
            return validateNotBlank(serverAuthentication.getUsername(), "serverAuthentication-username");
        }
        return Optional.empty();
    }

    private Optional<ValidationError> validateServerAuthenticationPassword(ServerAuthentication serverAuthentication) {
        if (serverAuthentication.getAuthenticationMethod() == Server.AuthenticationMethod.USERNAME_PASSWORD) {
            return validateNotBlank(serverAuthentication.getPassword(), "serverAuthentication-password");
        }
        return Optional.empty();
    }

    /**
     * Example: with method SELECT_PRIVATE_KEY, a username set and privateKey "  ", one error comes
     * back on "serverAuthentication-privateKey"; the username and password are ignored.
     */
    private Optional<ValidationError> validateServerAuthenticationPrivateKey(ServerAuthentication serverAuthentication) {
        if (serverAuthentication.getAuthenticationMethod() == Server.AuthenticationMethod.SELECT_PRIVATE_KEY) {
            return validateNotBlank(serverAuthentication.getPrivateKey(), "serverAuthentication-privateKey");
        }
        return Optional.empty();
    }
}
