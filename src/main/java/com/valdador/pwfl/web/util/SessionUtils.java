/*
 * Static helpers for the HTTP session and the logged-in user name of the current thread.
 */
package com.valdador.pwfl.web.util;

import com.valdador.pwfl.administration.user.UserContext;

import javax.servlet.http.HttpSession;

import lombok.experimental.UtilityClass;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@UtilityClass
public class SessionUtils {

    private static final String UNKNOWN = "unknown";

    /**
     * The session of the Spring request that this thread serves.
     */
    public static HttpSession getCurrentSession() {
        // Throws IllegalStateException when no request is bound to this thread, such as outside a
        // web request.
        ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();
        // getSession() creates a session when the request has none.
        return (HttpSession) attributes.getRequest().getSession();
    }

    public static String getLoggedUserNameOrUnknown() {
        // Falls back to "unknown" when no user context is active; getLoggedUserName has no such
        // fallback.
        return UserContext.isActive() ? UserContext.current().getUser().getUserName() : UNKNOWN;
    }

    public static String getLoggedUserName() {
        return UserContext.current().getUser().getUserName();
    }
}
