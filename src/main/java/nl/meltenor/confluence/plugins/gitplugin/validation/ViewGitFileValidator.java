/*
 * Validates the line range given for viewing a file and returns localized error messages, or an
 * empty set when the range is acceptable. validateFields parses "firstline" and "lastline",
 * treating an empty first line as 1 and an empty last line as open-ended. It then checks that the
 * last line is not before the first and that both are at least 1. Any value that fails to parse
 * replaces all other results with one digits-only message.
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
public class ViewGitFileValidator {

    private final I18nResolver i18nResolver;

    @Inject
    public ViewGitFileValidator(@ComponentImport I18nResolver i18nResolver) {
        this.i18nResolver = i18nResolver;
    }

    /**
     * Example: firstline "10" with lastline "4" yields only the last-before-first message. With
     * firstline "" and lastline "0", the first line becomes 1, so both the ordering and minimum
     * messages appear.
     */
    public Set<String> validateFields(Map<String, String> parameters) {
        Optional<Integer> firstline;
        Optional<Integer> lastline;

        // NumberFormatException covers non-digit text and values too large for an int; both return
        // the single digits-only message before any range check runs.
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
     * firstline can never be empty here because of the default applied in validateFields; only a
     * strictly smaller last line fails.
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
     * An empty string returns an empty Optional, meaning the field was not given. A leading sign
     * is accepted by Integer.parseInt, so negatives reach checkPosNumber.
     */
    private Optional<Integer> safeParseInt(String number) throws NumberFormatException {
        if (!number.isEmpty()) {
            return Optional.of(Integer.parseInt(number));
        }
        return Optional.empty();
    }

    /**
     * Equal messages from the two minimum checks collapse into one, because both the Optionals and
     * the resulting strings are held in sets.
     */
    private Set<String> createErrorMessageSet(Set<Optional<String>> errorMessages) {
        return Sets.newHashSet(errorMessages).stream()
                .filter(validationError -> validationError.isPresent())
                .map(validationError -> validationError.get())
                .collect(Collectors.toSet());
    }
}
