/*
 * Checks two response filters driven by settings in the properties store: HttpHeaderSecurity picks
 * the content security policy by request path, and HttpsEnforcementFilter redirects plain requests
 * to HTTPS when its setting is on. The store belongs to the shared test context, so reset turns
 * the redirect setting off again after each test.
 */
package com.valdador.pwfl.web.filter;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import com.valdador.pwfl.ApplicationTest;
import com.valdador.pwfl.config.properties.PropertiesStore;

import javax.servlet.FilterChain;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class HeaderFiltersTest extends ApplicationTest {

    @Autowired
    private PropertiesStore propertiesStore;

    @AfterEach
    void reset() {
        propertiesStore.set("REDIRECT_FROM_HTTP_TO_HTTPS", "false");
    }

    @Test
    void setsTheContentSecurityPolicyOfPagesOrOfTheApi() throws Exception {
        propertiesStore.set("HTTP_HEADER_SECURITY_CONTENT_SECURITY_POLICY", "default-src 'self'");
        propertiesStore.set("HTTP_REST_HEADER_SECURITY_CONTENT_SECURITY_POLICY", "default-src 'none'");

        assertThat(headers("/WelcomePage.do", null).getHeader("Content-Security-Policy")).isEqualTo("default-src 'self'");
        // Paths under /api get the REST policy together with X-Frame-Options SAMEORIGIN.
        MockHttpServletResponse api = headers("/api", "/restarts");
        assertThat(api.getHeader("Content-Security-Policy")).isEqualTo("default-src 'none'");
        assertThat(api.getHeader("X-Frame-Options")).isEqualTo("SAMEORIGIN");
        // The SSO login path lies under /api yet gets the page policy.
        assertThat(headers("/api", "/authentication/sso/login/x").getHeader("Content-Security-Policy"))
                .isEqualTo("default-src 'self'");
    }

    @Test
    void redirectsPlainHttpToHttpsButForTheExcludedPaths() throws Exception {
        HttpsEnforcementFilter filter = new HttpsEnforcementFilter();
        HttpServletRequest page = request("/WelcomePage.do");
        HttpServletResponse response = mock(HttpServletResponse.class);
        FilterChain chain = mock(FilterChain.class);
        // With the setting off the request passes through unchanged.
        filter.doFilter(page, response, chain);
        verify(chain).doFilter(page, response);

        propertiesStore.set("REDIRECT_FROM_HTTP_TO_HTTPS", "true");
        // A fresh chain mock keeps the earlier verify apart; the redirect is built from the server
        // name, URI and query string and leaves out the port 8080.
        filter.doFilter(page, response, mock(FilterChain.class));
        verify(response).sendRedirect("https://example.com/WelcomePage.do?a=b");

        HttpServletRequest icon = request("/favicon.ico");
        FilterChain iconChain = mock(FilterChain.class);
        HttpServletResponse iconResponse = mock(HttpServletResponse.class);
        filter.doFilter(icon, iconResponse, iconChain);
        verify(iconChain).doFilter(icon, iconResponse);
        // The favicon path is excluded: the request goes down the chain and the response is never
        // touched.
        verifyNoInteractions(iconResponse);
    }

    /**
     * Runs HttpHeaderSecurity on a request with the given servlet path and path info and returns
     * the response carrying the headers it set.
     */
    private static MockHttpServletResponse headers(String servletPath, String pathInfo) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setServletPath(servletPath);
        request.setPathInfo(pathInfo);
        MockHttpServletResponse response = new MockHttpServletResponse();
        new HttpHeaderSecurity().doFilter(request, response, new MockFilterChain());
        return response;
    }

    /**
     * Mocks only what the HTTPS filter is asked here: URI, server name, port and query string.
     */
    private static HttpServletRequest request(String uri) {
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getRequestURI()).thenReturn(uri);
        when(request.getServerName()).thenReturn("example.com");
        when(request.getServerPort()).thenReturn(8080);
        when(request.getQueryString()).thenReturn("a=b");
        return request;
    }
}
