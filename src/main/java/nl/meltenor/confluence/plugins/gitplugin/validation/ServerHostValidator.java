/*
 * Validates a ServerInfo's protocol and host, returning errors that are all filed under the
 * "serverInfo" field. A null ServerInfo gives only the not-null error. Otherwise the protocol and
 * host checks both run, so one call can report both problems.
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
import nl.meltenor.confluence.plugins.gitplugin.core.ServerInfo;
import nl.meltenor.confluence.plugins.gitplugin.exceptions.ValidationError;

@Named
public class ServerHostValidator extends Validator {

    @Inject
    public ServerHostValidator(@ComponentImport I18nResolver i18nResolver) {
        super(i18nResolver);
    }

    public Set<ValidationError> validate(ServerInfo serverInfo) {
        Set<Optional<ValidationError>> validationErrors;

        // Both checks dereference serverInfo, so they run only past this null test.
        if (serverInfo != null) {
            validationErrors = Sets.newHashSet(
                    validateConnectionProtocol(serverInfo),
                    validateHost(serverInfo)
            );
        } else {
            validationErrors = Sets.newHashSet(
                    validateNotNull(serverInfo, "serverInfo")
            );
        }

        return createValidationErrorSet(validationErrors);
    }

    /**
     * A null protocol stops at the not-null error; otherwise validateProtocol rejects FILE and
     * accepts every other value.
     */
    private Optional<ValidationError> validateConnectionProtocol(ServerInfo serverInfo) {
        Server.ConnectionProtocol connectionProtocol = serverInfo.getProtocol();
        Optional<ValidationError> notNull = validateNotNull(connectionProtocol, "serverInfo");
        if (notNull.isPresent()) {
            return notNull;
        }

        return validateProtocol(connectionProtocol);
    }

    /**
     * Null, then blank, then the URI-based check; each failure returns at once, so at most one
     * host error is reported.
     */
    private Optional<ValidationError> validateHost(ServerInfo serverInfo) {
        String host = serverInfo.getHost();
        Optional<ValidationError> notNull = validateNotNull(host, "serverInfo");
        if (notNull.isPresent()) {
            return notNull;
        }
        Optional<ValidationError> notBlank = validateNotBlank(host, "serverInfo");
        if (notBlank.isPresent()) {
            return notBlank;
        }
        // Resolves to the inherited validateHost(String), not this method, because the argument is
        // a String. The checks above guarantee it receives a non-blank host.
        return validateHost(host);
    }
}
