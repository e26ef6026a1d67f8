/*
 * Redirects plain-HTTP requests to the same host and path over HTTPS when the redirect system
 * property is enabled. Already-secure requests, and those whose URI contains an excluded fragment,
 * go through the chain unchanged.
 */
package com.valdador.pwfl.web.filter;

import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HttpsEnforcementFilter implements Filter {

    /**
     * Matched as substrings anywhere in the URI, so /app/favicon.ico and /app/img/logo.png stay on
     * HTTP.
     */
    private final List<String> excludes = Arrays.asList(
            ".ico",
            "/img/",
            "/css/",
            "/services/ReleaseService/"
    );

    @Override
    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain) throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;
        final String requestURI = httpRequest.getRequestURI();

        if (SystemProperties.getBoolean(DefinedSystemParameter.REDIRECT_FROM_HTTP_TO_HTTPS) && !httpRequest.isSecure() && needsHttps(requestURI)) {
            String redirectURL = "https://" + httpRequest.getServerName() + requestURI;
            String queryString = httpRequest.getQueryString();
            if (queryString != null) {
                redirectURL += "?" + queryString;
            }
            httpResponse.sendRedirect(redirectURL);
            return;
        }
        chain.doFilter(request, response);
    }

    private boolean needsHttps(String uri) {
        // True only when none of the excluded fragments occurs in the URI.
        return excludes.stream().noneMatch(uri::contains);
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException
    {}

    @Override
    public void destroy()
    {}
}
