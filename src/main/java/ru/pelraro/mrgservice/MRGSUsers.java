package ru.pelraro.mrgservice;

import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

/** The current user of the game; the engine sets it. Payments need one. */
public class MRGSUsers {
    private static final MRGSUsers instance = new MRGSUsers();

    private volatile String currentUserId;

    private MRGSUsers() {
    }

    public static MRGSUsers instance() {
        return instance;
    }

    /** Sets the current user (null or "" for none). */
    public void setCurrentUserId(String userId) {
        currentUserId = userId;
    }

    public String getCurrentUserId() {
        return currentUserId;
    }

    /** Empty when there is no current user. */
    public Optional<String> getCurrentUserIdOptional() {
        String userId = currentUserId;
        return MRGSStringUtils.isEmpty(userId) ? Optional.<String>empty() : Optional.of(userId);
    }
}
