/*
 * Validates an AddServer before it is saved or updated. isValid merges three groups: its own id
 * and name checks, the ServerHostValidator result for the ServerInfo, and the
 * ServerAuthenticationValidator result for the credentials. Every group is checked, and all errors
 * come back together. The validateFor methods throw ConstraintViolationException when any error
 * exists, while the validateAndGet methods return the set. Save and update differ only in that
 * update also requires an id.
 */
package nl.meltenor.confluence.plugins.gitplugin.validation;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.google.common.collect.Sets;

import java.util.Optional;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;

import nl.meltenor.confluence.plugins.gitplugin.configuration.rest.AddServer;
import nl.meltenor.confluence.plugins.gitplugin.configuration.service.ServerService;
import nl.meltenor.confluence.plugins.gitplugin.core.ServerAuthentication;
import nl.meltenor.confluence.plugins.gitplugin.core.ServerInfo;
import nl.meltenor.confluence.plugins.gitplugin.exceptions.ConstraintViolationException;
import nl.meltenor.confluence.plugins.gitplugin.exceptions.ValidationError;

@Named
public class ServerValidator extends Validator {

    private final ServerService serverService;

    private final ServerAuthenticationValidator serverAuthenticationValidator;

    private final ServerHostValidator serverHostValidator;

    private final I18nResolver i18nResolver;

    @Inject
    public ServerValidator(ServerService serverService, @ComponentImport I18nResolver i18nResolver, ServerAuthenticationValidator serverAuthenticationValidator, ServerHostValidator serverHostValidator) {
        super(i18nResolver);
        this.serverService = serverService;
        this.i18nResolver = i18nResolver;
        this.serverAuthenticationValidator = serverAuthenticationValidator;
        this.serverHostValidator = serverHostValidator;
    }

    /**
     * For a new server the id is not checked, so it may be absent.
     */
    public void validateForSave(AddServer addServer) {
        Set<ValidationError> validationErrors = isValid(addServer, false);

        if (!validationErrors.isEmpty()) {
            throw new ConstraintViolationException(validationErrors);
        }
    }

    public void validateForUpdate(AddServer addServer) {
        Set<ValidationError> validationErrors = isValid(addServer, true);

        if (!validationErrors.isEmpty()) {
            throw new ConstraintViolationException(validationErrors);
        }
    }

    public Set<ValidationError> validateAndGetValidationErrorsForSave(AddServer addServer) {
        return isValid(addServer, false);
    }

    public Set<ValidationError> validateAndGetValidationErrorsForUpdate(AddServer addServer) {
        return isValid(addServer, true);
    }

    /**
     * A null AddServer throws IllegalArgumentException instead of producing an error set. By
     * contrast, a null ServerInfo or ServerAuthentication comes back as a validation error from
     * the delegated validators.
     */
    private Set<ValidationError> isValid(AddServer addServer, boolean update) {

        if (addServer == null) {
            throw new IllegalArgumentException("AddServer should not be null");
        }

        // Merging with addAll keeps the errors from all three groups. The delegates' results
        // arrive already stripped of empty Optionals.
        Set<ValidationError> validationErrors = Sets.newHashSet();
        validationErrors.addAll(validateFields(addServer, update));
        validationErrors.addAll(validateServerInfo(addServer));
        validationErrors.addAll(validateServerAuthentication(addServer));

        return validationErrors;
    }

    private Set<ValidationError> validateFields(AddServer addServer, boolean update) {
        Set<Optional<ValidationError>> validationErrors = Sets.newHashSet(
                checkId(addServer, update),
                checkName(addServer)
        );

        return createValidationErrorSet(validationErrors);
    }

    /**
     * Example: an update with a null id yields a not-null error on "id", while the same input
     * through validateForSave passes this check.
     */
    private Optional<ValidationError> checkId(AddServer addServer, boolean update) {
        if (update) {
            return validateNotNull(addServer.getId(), "id");
        }
        return Optional.empty();
    }

    /**
     * Both checks are evaluated, but null takes precedence. Because isBlank is also true for null,
     * a null name matches both checks, yet only one error is returned.
     */
    private Optional<ValidationError> checkName(AddServer addServer) {
        Optional<ValidationError> notNull = validateNotNull(addServer.getName(), "name");
        Optional<ValidationError> notBlank = validateNotBlank(addServer.getName(), "name");

        if (notNull.isPresent()) {
            return notNull;
        }
        if (notBlank.isPresent()) {
            return notBlank;
        }
        return Optional.empty();
    }

    private Set<ValidationError> validateServerInfo(AddServer addServer) {
        ServerInfo serverInfo = addServer.getServerInfo();
        return serverHostValidator.validate(serverInfo);
    }

    private Set<ValidationError> validateServerAuthentication(AddServer addServer) {
        ServerAuthentication serverAuthentication = addServer.getServerAuthentication();
        return serverAuthenticationValidator.validate(serverAuthentication);
    }

}
