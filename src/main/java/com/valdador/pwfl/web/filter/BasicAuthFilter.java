/*
 * Authenticates a single request from an HTTP Basic Authorization header, runs the rest of the
 * chain as that user, then ends the session. Requests without a Basic header, or whose path is
 * excluded, pass through untouched. The header is decoded into a username and password, and an
 * optional domain prefix is resolved through the domain service. The user is then authorized
 * through the UserAuthorization bean. Every attempt that reaches authorization is audited in a
 * finally block. Failures answer 401, 403 or 500 and invalidate the session; success invalidates
 * it once the chain returns.
 */
package com.valdador.pwfl.web.filter;

import com.google.common.collect.ImmutableMap;
import com.talrarex.util.SessionManager;
import com.valdador.pwfl.administration.user.Domain;
import com.valdador.pwfl.administration.user.DomainService;
import com.valdador.pwfl.audit.builder.ManualAuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.web.security.UserAuthorization;
import com.valdador.pwfl.web.security.exception.BlockedUserException;
import com.valdador.pwfl.web.security.exception.CaptchaRequiredException;
import com.valdador.pwfl.web.security.exception.UserAuthorizationException;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.util.UrlPathHelper;

public class BasicAuthFilter implements Filter {

    private static final Logger log = LoggerFactory.getLogger(BasicAuthFilter.class);

    private final UserAuthorization userAuthorization;

    private final DomainService domainService;

    private UrlPathHelper pathHelper = new UrlPathHelper();

    /**
     * Compared case-insensitively, so basic and BASIC headers are accepted too. Its length is also
     * used to cut the scheme off before decoding.
     */
    private static final String HEADER_PREFIX = "Basic";

    /**
     * Compared by exact equality with the path within the application; there is no wildcard form.
     * These paths continue down the chain even when a Basic header is present, and no login is
     * attempted for them.
     */
    private final List<String> excludes = Arrays.asList(
            "/api/authentication/login",
            "/api/authentication/logout",
            "/api/authentication/domains",
            "/api/authentication/sso/login",
            "/api/init/database/embedded",
            "/api/init/database/standalone",
            "/api/translation/bundle/cached/plusworkflow",
            "/api/password/expired",
            "/api/captcha",
            "/api/password/policy/profile",
            "/api/password/available",
            "/api/password/change",
            "/api/password/recovery",
            "/api/users/unblock",
            "/api/password/ldap/change",
            "/api/mobile/version",
            "/api/authentication/login/redirect",
            "/api/password/self/assign",
            "/api/system/version",
            "/api/csrf/token"
    );

    /**
     * Dependencies are looked up from SpringContext when the filter is instantiated rather than
     * injected.
     */
    public BasicAuthFilter() {
        this.userAuthorization = SpringContext.getBean(UserAuthorization.class);
        this.domainService = SpringContext.getBean(DomainService.class);
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {

        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;
        String authorization = httpRequest.getHeader("Authorization");

        if (authorization != null && authorization.toLowerCase().startsWith(HEADER_PREFIX.toLowerCase())) {

            String requestUrl = pathHelper.getPathWithinApplication((jakarta.servlet.http.HttpServletRequest) httpRequest);
            if (isExcluded(requestUrl)) {
                log.info("URL is excluded");
                chain.doFilter(request, response);
                return;
            }

            // Drops the scheme name and surrounding whitespace, leaving the Base64 payload. A
            // malformed payload makes decode throw IllegalArgumentException out of doFilter.
            String base64Credentials = authorization.substring(HEADER_PREFIX.length()).trim();
            byte[] credDecoded = Base64.getDecoder().decode(base64Credentials);
            String credentials = new String(credDecoded, StandardCharsets.UTF_8);
            // Splits at the first colon only, so passwords may contain colons: alice:a:b gives
            // user alice and password a:b. A decoded value with no colon yields one element, and
            // values[1] then throws.
            final String[] values = credentials.split(":", 2);

            String username = values[0];
            String password = values[1];

            // username may be given as domain/login
            Long domainId = null;
            // Exactly two parts select a domain: corp/alice gives domain corp and login alice.
            // With no slash, or with more than one, the whole string stays the username and
            // domainId stays null.
            String[] domainUser = username.split("/");
            if (domainUser.length == 2) {
                String domainName = domainUser[0];
                Domain domain = domainService.getByName(domainName);
                if (domain == null) {
                    sendHttpResponse(httpResponse, HttpServletResponse.SC_BAD_REQUEST, String.format("Domain %s does not exist", domainName));
                    return;
                }

                domainId = domain.getId();
                username = domainUser[1];
            }

            // A user who already has a logged-in session gets 409 before any password check, and
            // no audit entry is written.
            if (SessionManager.isLoggedIn(username)) {
                sendHttpResponse(httpResponse, HttpServletResponse.SC_CONFLICT, "User is already logged in");
                return;
            }

            // Read by the finally block, so the audit records false for every path that leaves
            // through a catch.
            boolean success = false;
            try {
                userAuthorization.authorizeUserWithMetaResult(username, password, domainId, httpRequest, httpResponse, true, false);
                success = true;
            } catch (UserAuthorizationException e) {
                sendHttpResponse(httpResponse, HttpServletResponse.SC_UNAUTHORIZED, e.getMessage());
                HttpSession session = httpRequest.getSession();
                session.invalidate();
                return;
            } catch (CaptchaRequiredException | BlockedUserException e) {
                sendHttpResponse(httpResponse, HttpServletResponse.SC_FORBIDDEN, e.getMessage());
                HttpSession session = httpRequest.getSession();
                session.invalidate();
                return;
            } catch (Exception e) {
                sendHttpResponse(httpResponse, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
                HttpSession session = httpRequest.getSession();
                session.invalidate();
                return;
            } finally {
                // Runs after every outcome, including the returns inside the catch blocks. The
                // logged username is the login with any domain prefix already removed.
                ManualAuditBuilder.getInstance()
                        .type(AuditTypes.AUDIT_BASIC_AUTH)
                        .username(username)
                        .params(ImmutableMap.of(
                                "domainUser", username,
                                "url_address", requestUrl))
                        .success(success)
                        .build().log();
            }
            // The session is invalidated even if the chain throws, so a Basic-authenticated
            // session lasts only for this one request.
            try {
                chain.doFilter(request, response);
            } finally {
                HttpSession session = httpRequest.getSession();
                session.invalidate();
            }
            return;
        }

        // Without a Basic header this filter does nothing.
        chain.doFilter(request, response);
    }

    private boolean isExcluded(String path) {
        return excludes.stream().anyMatch(path::equals);
    }

    /**
     * Writes plain text and flushes. The flush commits the response, so later status or header
     * changes no longer take effect.
     */
    private void sendHttpResponse(HttpServletResponse httpResponse, int statusCode, String responseMessage) throws IOException {
        httpResponse.setStatus(statusCode);
        PrintWriter writer = httpResponse.getWriter();
        writer.print(responseMessage);
        writer.flush();
    }

    /**
     * Applies the same Basic header test for callers outside this filter. startsWithIgnoreCase
     * returns false for a null header, which matches the null check in doFilter.
     */
    public static boolean isBasicAuthRequest(jakarta.servlet.http.HttpServletRequest httpRequest) {
        final String authorization = httpRequest.getHeader("Authorization");
        return StringUtils.startsWithIgnoreCase(authorization, HEADER_PREFIX);
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void destroy() {
    }

}
