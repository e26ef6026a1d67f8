/*
 * Adds browser security headers to each response before passing the request on, each one
 * controlled by system properties. X-Frame-Options and X-Content-Type-Options are set unless their
 * disabling property is true. Content-Security-Policy and Referrer-Policy are set only when their
 * configured value is not blank. REST calls under /api read a separate CSP property, except for
 * paths in EXCLUDED_API_PATHS, which use the general one.
 */
package com.valdador.pwfl.web.filter;

import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.filter.OncePerRequestFilter;

public class HttpHeaderSecurity extends OncePerRequestFilter {
    /**
     * Prefix-matched against the path info after /api, so /authentication/sso/login/callback is
     * excluded as well.
     */
    private static final List<String> EXCLUDED_API_PATHS = new ArrayList<>(List.of("/authentication/sso/login"));

    @Override
    protected void doFilterInternal(HttpServletRequest httpRequest, HttpServletResponse response,
                                    FilterChain filterChain) throws ServletException, IOException {

        if (!SystemProperties.getBoolean(DefinedSystemParameter.HTTP_HEADER_SECURITY_SAMEORIGIN_DISABLED)) {
            response.setHeader("X-Frame-Options", "SAMEORIGIN");
        }

        String contentSecurityPolicy = getContentSecurityPolicy(httpRequest);
        if (StringUtils.isNotBlank(contentSecurityPolicy)) {
            response.setHeader("Content-Security-Policy", contentSecurityPolicy);
        }

        if (!SystemProperties.getBoolean(DefinedSystemParameter.HTTP_HEADER_SECURITY_NOSNIFF_DISABLED)) {
            response.setHeader("X-Content-Type-Options", "nosniff");
        }

        String referrerPolicy = SystemProperties.getString(DefinedSystemParameter.HTTP_HEADER_SECURITY_REFERRER_POLICY);
        if (StringUtils.isNotBlank(referrerPolicy)) {
            response.setHeader("Referrer-Policy", referrerPolicy);
        }

        filterChain.doFilter(httpRequest, response);
    }

    private String getContentSecurityPolicy(HttpServletRequest httpRequest) {
        // For /api/authentication/sso/login the servlet path is /api and the path info is
        // /authentication/sso/login. Path info is null when nothing follows the servlet path, and
        // such a request counts as not excluded.
        boolean isApiRequest = "/api".equals(httpRequest.getServletPath());
        boolean isExcludedPath = httpRequest.getPathInfo() != null && isPathExcluded(httpRequest.getPathInfo());

        DefinedSystemParameter parameterKey = isApiRequest && !isExcludedPath
                ? DefinedSystemParameter.HTTP_REST_HEADER_SECURITY_CONTENT_SECURITY_POLICY
                : DefinedSystemParameter.HTTP_HEADER_SECURITY_CONTENT_SECURITY_POLICY;

        return SystemProperties.getString(parameterKey);
    }

    private boolean isPathExcluded(String path) {
        return EXCLUDED_API_PATHS.stream().anyMatch(path::startsWith);
    }
}
