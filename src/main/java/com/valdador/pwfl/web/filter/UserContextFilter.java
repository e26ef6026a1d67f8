/*
 * Flags the sign-in resources with a request attribute, then, if the session holds a "username",
 * puts that user's cached info into UserContext for the rest of the chain. Requests with no
 * session or no name pass on with no context set. The context is cleared in finally, so it lasts
 * only for this request's chain, even when the chain throws.
 */
package com.valdador.pwfl.web.filter;

import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.administration.user.UserInfoCache;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.util.Set;

import org.springframework.web.filter.OncePerRequestFilter;
import org.springframework.web.util.UrlPathHelper;

/**
 * Sets the UserContext of a request from the session's "username", and marks the requests that
 * signing in needs, which MaintenanceFilter lets through.
 */
public class UserContextFilter extends OncePerRequestFilter {

    /**
     * Matched exactly against the path within the application, without context path or query:
     * "/Login.do?x=1" matches, "/login.do" does not.
     */
    private static final Set<String> LOGIN_RESOURCES = Set.of("/Login.do", "/LoginManual.do", "/api/authentication/login", "/wro/login.js");

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        if (LOGIN_RESOURCES.contains(UrlPathHelper.defaultInstance.getPathWithinApplication(request))) {
            // Set before the session check, so signed-out requests carry the flag as well.
            request.setAttribute("PWFL.LOGIN_REQUIRED_RESOURCE", true);
        }
        // getSession(false) never creates a session, so anonymous requests stay without one.
        HttpSession session = request.getSession(false);
        String username = session == null ? null : (String) session.getAttribute("username");
        if (username == null) {
            chain.doFilter(request, response);
            return;
        }
        // The try opens right after the set, so each set is matched by the clear below.
        UserContext.set(UserInfoCache.get().get(username));
        try {
            chain.doFilter(request, response);
        } finally {
            UserContext.clear();
        }
    }
}
