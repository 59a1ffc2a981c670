/*
 * Base class holding the shared field checks that its subclasses combine. Each check returns an
 * Optional ValidationError, empty when the value passes, with messages looked up through the
 * I18nResolver. createValidationErrorSet then turns a set of such results into the plain error set
 * the validators return. validateNotNull and validateNotBlank take the field name from the caller.
 * validateProtocol, validateHost and validateRegularExpression file their errors under fixed
 * fields.
 */
package nl.meltenor.confluence.plugins.gitplugin.validation;

import com.atlassian.sal.api.message.I18nResolver;
import com.google.common.collect.Sets;

import java.net.URISyntaxException;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import nl.meltenor.confluence.plugins.gitplugin.core.Server;
import nl.meltenor.confluence.plugins.gitplugin.exceptions.ValidationError;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jgit.transport.URIish;

public class Validator {

    private final I18nResolver i18nResolver;

    public Validator(I18nResolver i18nResolver) {
        this.i18nResolver = i18nResolver;
    }

    public Optional<ValidationError> validateNotNull(Object object, String field) {
        if (object == null) {
            return Optional.of(
                    new ValidationError(
                            field,
                            i18nResolver.getText("gitplugin.validation.constraints.NotNull.message")
                    )
            );
        }
        return Optional.empty();
    }

    /**
     * Reuses the not-null message key, so a blank value and a null value show the same text.
     */
    public Optional<ValidationError> validateNotBlank(String string, String field) {
        if (StringUtils.isBlank(string)) {
            return Optional.of(
                    new ValidationError(
                            field,
                            i18nResolver.getText("gitplugin.validation.constraints.NotNull.message")
                    )
            );
        }
        return Optional.empty();
    }

    /**
     * Only FILE is rejected; null is not FILE and passes here, which is why its caller in this
     * code checks for null first.
     */
    public Optional<ValidationError> validateProtocol(Server.ConnectionProtocol connectionProtocol) {
        if (isFileProtocol(connectionProtocol)) {
            return Optional.of(
                    new ValidationError(
                            "serverInfo",
                            i18nResolver.getText("gitplugin.validation.constraints.Protocol.message")
                    )
            );
        }
        return Optional.empty();
    }

    private boolean isFileProtocol(Server.ConnectionProtocol value) {
        return Server.ConnectionProtocol.FILE.equals(value);
    }

    /**
     * Builds a URI from the HTTP prefix, the host and a "/test" path. The host passes only if that
     * URI parses, has a host, and the parsed host equals the input exactly. So anything the parser
     * splits off fails: "example.com:8080" parses with host "example.com", which differs from the
     * input, and is rejected.
     */
    public Optional<ValidationError> validateHost(String host) {
        String errorMessage = i18nResolver.getText("gitplugin.validation.constraints.Host.message");

        URIish uri;
        try {
            uri = new URIish(
                    String.format(
                            "%s%s/test",
                            Server.ConnectionProtocol.HTTP.toPrefix(),
                            host
                    )
            );
        } catch (URISyntaxException e) {
            return Optional.of(
                    new ValidationError("serverInfo", errorMessage)
            );
        }
        if (uri.getHost() == null) {
            return Optional.of(
                    new ValidationError("serverInfo", errorMessage)
            );
        }
        if (!uri.getHost().equals(host)) {
            return Optional.of(
                    new ValidationError("serverInfo", errorMessage)
            );
        }
        return Optional.empty();
    }

    /**
     * The pattern is compiled on each call, and the whole string must match, because matches() is
     * used rather than find(). Any mismatch is reported on "path" with the start-with-slash
     * message, whatever the pattern.
     */
    public Optional<ValidationError> validateRegularExpression(String string, String regex) {
        Pattern regexp = Pattern.compile(regex);
        Matcher matcher = regexp.matcher(string);
        if (!matcher.matches()) {
            return Optional.of(
                    new ValidationError(
                            "path",
                            i18nResolver.getText("gitplugin.validation.constraints.StartWithSlash.message")
                    )
            );
        }
        return Optional.empty();
    }

    /**
     * Copies the input, drops the empty Optionals and unwraps the rest. An input made only of
     * empties gives an empty set, which callers read as valid.
     */
    public Set<ValidationError> createValidationErrorSet(Set<Optional<ValidationError>> validationErrors) {
        return Sets.newHashSet(validationErrors).stream()
                .filter(validationError -> validationError.isPresent())
                .map(validationError -> validationError.get())
                .collect(Collectors.toSet());
    }
}
