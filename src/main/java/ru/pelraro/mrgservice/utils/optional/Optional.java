/*
 * Holds one reference that may be null; absence is just a null value, and every empty instance is
 * the one shared EMPTY object.
 */
package ru.pelraro.mrgservice.utils.optional;

/**
 * A value that may be absent, like java.util.Optional, except that get() on an empty value returns
 * null.
 */
public final class Optional<T> {
    private static final Optional<?> EMPTY = new Optional<>(null);

    private final T value;

    private Optional(T value) {
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    public static <T> Optional<T> empty() {
        // The unchecked cast cannot fail at use, since EMPTY's only value is null, which is valid
        // for any T.
        return (Optional<T>) EMPTY;
    }

    public static <T> Optional<T> of(T value) {
        // of rejects null at once, while ofNullable maps null to the shared EMPTY.
        if (value == null) {
            throw new NullPointerException();
        }
        return new Optional<>(value);
    }

    public static <T> Optional<T> ofNullable(T value) {
        return value == null ? empty() : new Optional<>(value);
    }

    public boolean isPresent() {
        return value != null;
    }

    public T get() {
        return value;
    }

    public T orElse(T other) {
        return value != null ? value : other;
    }
}
