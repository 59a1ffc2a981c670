/*
 * Holds a translation key and its arguments as a SAL Message, to be resolved to text later. The
 * key must be non-null; the argument array is stored and returned as passed, without a copy.
 */
package nl.meltenor.confluence.plugins.gitplugin;

import com.atlassian.sal.api.message.Message;

import java.io.Serializable;
import java.util.Arrays;

import javax.annotation.Nonnull;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * A message key with its arguments, translated later through the I18nResolver.
 */
public class I18nMessage implements Message {

    private final String key;
    private final Serializable[] arguments;

    public I18nMessage(@Nonnull String key, Serializable... arguments) {
        this.key = checkNotNull(key);
        this.arguments = arguments;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public Serializable[] getArguments() {
        return arguments;
    }

    @Override
    public String toString() {
        // Prints the key followed by the bracketed arguments, e.g. key "a.b" with 1 and 2 gives
        // "a.b[1, 2]".
        return key + Arrays.toString(arguments);
    }
}
