/*
 * Holds the signed-in user per thread: set stores a new context, current reads it or throws
 * ContextNotActiveException, and isActive lets callers check first.
 */
package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.core.context.ContextNotActiveException;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * The signed-in user of the request that this thread serves, set by UserContextFilter.
 */
@Getter
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class UserContext {

    private static final ThreadLocal<UserContext> CURRENT = new ThreadLocal<>();

    private final UserInfo user;

    public static boolean isActive() {
        return CURRENT.get() != null;
    }

    public static UserContext current() {
        UserContext context = CURRENT.get();
        if (context == null) {
            throw new ContextNotActiveException("No user is signed in for this request");
        }
        return context;
    }

    public static void set(UserInfo user) {
        CURRENT.set(new UserContext(user));
    }

    /**
     * Must follow each request, since a pooled thread keeps its value and the next request on it
     * would see the previous user.
     */
    public static void clear() {
        CURRENT.remove();
    }
}
