/*
 * Checks the line range parameters of a folder-listing request and returns localized error
 * messages, or an empty set when the range is acceptable. validateFields parses "firstline" and
 * "lastline" through safeParseInt and defaults a missing first line to 1. It then runs the range
 * check and two minimum checks, and createErrorMessageSet strips out the empty results. A parse
 * failure short-circuits the whole run into a single digits-only message.
 */
package nl.meltenor.confluence.plugins.gitplugin.validation;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;

@Named
public class ListGitFolderValidator {

    private final I18nResolver i18nResolver;

    @Inject
    public ListGitFolderValidator(@ComponentImport I18nResolver i18nResolver) {
        this.i18nResolver = i18nResolver;
    }

    /**
     * Example: firstline "0" and lastline "-2" give the last-before-first message, since -2 < 0,
     * plus the minimum message. Both minimum checks yield equal Optionals, so the set keeps one of
     * them and two messages come back.
     */
    public Set<String> validateFields(Map<String, String> parameters) {
        Optional<Integer> firstline;
        Optional<Integer> lastline;

        // Integer.parseInt throws for letters and for values beyond the int range, such as
        // "99999999999", so both cases end in the catch below and skip the range checks.
        try {
            Optional<Integer> tempFirstline = safeParseInt(parameters.get("firstline"));
            firstline = tempFirstline.isPresent() ? tempFirstline : Optional.of(1);
            lastline = safeParseInt(parameters.get("lastline"));
        } catch (NumberFormatException e) {
            return Sets.newHashSet(i18nResolver.getText("gitplugin.validation.constraints.digitsOnly.message"));
        }
        
        Set<Optional<String>> errorMessages = Sets.newHashSet(
                checkLastGreaterThanFirst(firstline, lastline),
                checkPosNumber(firstline),
                checkPosNumber(lastline)
        );

        return createErrorMessageSet(errorMessages);
    }

    /**
     * firstline is always present here because validateFields defaults it to 1. An absent lastline
     * passes, and equal values pass too, since only a strictly smaller last line fails.
     */
    private Optional<String> checkLastGreaterThanFirst(Optional<Integer> firstline, Optional<Integer> lastline) {
        if (lastline.isPresent() && lastline.get() < firstline.get()) {
            return Optional.of(i18nResolver.getText("gitplugin.validation.constraints.lastGreaterThanFirst.message"));
        }
        return Optional.empty();
    }

    private Optional<String> checkPosNumber(Optional<Integer> line) {
        if (line.isPresent() && line.get() < 1) {
            return Optional.of(i18nResolver.getText("gitplugin.validation.constraints.minimum.message"));
        }
        return Optional.empty();
    }

    /**
     * An empty string means the field was left out and yields an empty Optional rather than an
     * error. Signed values such as "-3" parse and are left to checkPosNumber to reject.
     */
    private Optional<Integer> safeParseInt(String number) throws NumberFormatException {
        if (!number.isEmpty()) {
            return Optional.of(Integer.parseInt(number));
        }
        return Optional.empty();
    }

    /**
     * Drops the empty results and unwraps the rest; when every check passed, the result is an
     * empty set.
     */
    private Set<String> createErrorMessageSet(Set<Optional<String>> errorMessages) {
        return Sets.newHashSet(errorMessages).stream()
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toSet());
    }
}
