// Stand-in for Atlassian Fugue's optional value.
package com.atlassian.fugue;

import java.util.NoSuchElementException;

public final class Option<T> {

    private static final Option<?> NONE = new Option<>(null);

    private final T value;

    private Option(T value) {
        this.value = value;
    }

    /**
     * some(null) gives an undefined Option here, whereas Fugue's some throws.
     */
    public static <T> Option<T> some(T value) {
        return new Option<>(value);
    }

    @SuppressWarnings("unchecked")
    public static <T> Option<T> none() {
        return (Option<T>) NONE;
    }

    public boolean isDefined() {
        return value != null;
    }

    public T get() {
        if (value == null) {
            throw new NoSuchElementException();
        }
        return value;
    }
}
