package ru.pelraro.mrgservice.utils;

import ru.pelraro.mrgservice.utils.optional.Optional;

/** An action run with the result of a background task (empty when it failed). */
public interface MRGSAction<T> {
    void execute(Optional<T> value);
}
