/*
 * Validates a RestRepository's name and path. validate throws a ConstraintViolationException
 * carrying the errors, while validateAndGetValidationErrors hands the errors back. Both entry
 * points share isValid, which collects at most one error per field through the checks inherited
 * from Validator.
 */
package nl.meltenor.confluence.plugins.gitplugin.validation;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.google.common.collect.Sets;

import java.util.Optional;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;

import nl.meltenor.confluence.plugins.gitplugin.configuration.rest.RestRepository;
import nl.meltenor.confluence.plugins.gitplugin.exceptions.ConstraintViolationException;
import nl.meltenor.confluence.plugins.gitplugin.exceptions.ValidationError;

@Named
public class RepositoryValidator extends Validator {

    @Inject
    public RepositoryValidator(@ComponentImport I18nResolver i18nResolver) {
        super(i18nResolver);
    }

    /**
     * Throws only when at least one error exists; an acceptable repository returns normally.
     */
    public void validate(RestRepository restRepository) {
        Set<ValidationError> validationErrors = isValid(restRepository);

        if (!validationErrors.isEmpty()) {
            throw new ConstraintViolationException(validationErrors);
        }
    }

    public Set<ValidationError> validateAndGetValidationErrors(RestRepository restRepository) {
        return isValid(restRepository);
    }

    private Set<ValidationError> isValid(RestRepository restRepository) {
        Set<Optional<ValidationError>> validationErrors = Sets.newHashSet(
                checkName(restRepository),
                checkPath(restRepository)
        );
        return createValidationErrorSet(validationErrors);
    }

    /**
     * A null name stops at the not-null error, so the blank check does not also report it.
     */
    private Optional<ValidationError> checkName(RestRepository restRepository) {
        Optional<ValidationError> notNull = validateNotNull(restRepository.getName(), "name");
        if (notNull.isPresent()) {
            return notNull;
        }
        return validateNotBlank(restRepository.getName(), "name");
    }

    /**
     * Checks run in the order null, blank, then pattern, and each failure stops the chain. The
     * pattern needs a leading "/" or ":" and at least one more character, so "/repo" passes while
     * "repo" and a lone "/" fail.
     */
    private Optional<ValidationError> checkPath(RestRepository restRepository) {
        Optional<ValidationError> notNull = validateNotNull(restRepository.getPath(), "path");
        if (!notNull.isPresent()) {
            Optional<ValidationError> notBlank = validateNotBlank(restRepository.getPath(), "path");
            if (notBlank.isPresent()) {
                return notBlank;
            }

            // validateRegularExpression files its error under the fixed field "path" with the
            // start-with-slash message.
            return validateRegularExpression(restRepository.getPath(), "^[\\/:].+$");
        }
        return notNull;
    }
}
