/*
 * Captures the CSRF filter that SecurityConfig registers on a mocked servlet context and calls it
 * directly with mock requests that share one session. The test checks which methods and paths the
 * filter lets through without a token and that a masked token from CsrfTokenServiceImpl is
 * accepted. It also checks that invalidating the token refuses the old one and accepts the renewed
 * one, and that setting CSRF_PROTECTION_ENABLED to false lets tokenless requests through.
 */
package com.valdador.pwfl.web;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.valdador.pwfl.ApplicationTest;
import com.valdador.pwfl.config.properties.PropertiesStore;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterRegistration;
import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;

import java.util.Optional;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

class SecurityConfigTest extends ApplicationTest {

    @Autowired
    private PropertiesStore propertiesStore;
    @Autowired
    private CsrfTokenServiceImpl csrfTokenService;

    @AfterEach
    void reset() {
        // The test sets the property to false in the shared PropertiesStore. Resetting it after
        // each test keeps later tests from seeing protection turned off.
        propertiesStore.set("CSRF_PROTECTION_ENABLED", "true");
    }

    @Test
    void asksStateChangingRequestsForTheSessionsToken() throws Exception {
        Filter csrf = registeredFilter();
        MockHttpSession session = new MockHttpSession();

        // A status of 200 means the filter passed the request to the MockFilterChain, and 403
        // means it refused. A GET passes without a token, but a POST does not.
        assertThat(status(csrf, request("GET", "/api/restarts", session))).isEqualTo(200);
        assertThat(status(csrf, request("POST", "/api/restarts", session))).isEqualTo(403);
        // The autoLogin path itself is let through, but a sub-path under it is refused, so the
        // exemption is expected to match that exact path.
        assertThat(status(csrf, request("POST", "/api/autoLogin", session))).isEqualTo(200);
        assertThat(status(csrf, request("POST", "/api/autoLogin/x", session))).isEqualTo(403);
        MockHttpServletRequest basic = request("POST", "/api/restarts", session);
        // A request carrying a Basic Authorization header is expected to pass without a CSRF
        // token.
        basic.addHeader("Authorization", "Basic YWRtaW46YWRtaW4=");
        assertThat(status(csrf, basic)).isEqualTo(200);

        MockHttpServletRequest page = request("GET", "/Login.do", session);
        // The login page is filtered first, and the masked token is then read from that same
        // request, whose session the later POSTs share.
        csrf.doFilter(page, new MockHttpServletResponse(), new MockFilterChain());
        Optional<CsrfTokenDto> token = csrfTokenService.getMaskedCsrfToken(page);
        assertThat(token).isPresent();
        MockHttpServletRequest withToken = request("POST", "/api/restarts", session);
        withToken.addHeader(token.get().headerName(), token.get().token());
        assertThat(status(csrf, withToken)).isEqualTo(200);

        // Invalidating the token issues a renewed one for the session, and the old token must then
        // get 403. The renewed token is sent as a request parameter instead of a header, so both
        // ways of carrying it are covered.
        CsrfTokenDto renewed = csrfTokenService.invalidateMaskedCsrfToken(withToken, new MockHttpServletResponse());
        MockHttpServletRequest withOldToken = request("POST", "/api/restarts", session);
        withOldToken.addHeader(token.get().headerName(), token.get().token());
        assertThat(status(csrf, withOldToken)).isEqualTo(403);
        MockHttpServletRequest withRenewedToken = request("POST", "/api/restarts", session);
        withRenewedToken.addParameter(renewed.parameterName(), renewed.token());
        assertThat(status(csrf, withRenewedToken)).isEqualTo(200);

        propertiesStore.set("CSRF_PROTECTION_ENABLED", "false");
        // The same tokenless POST that got 403 above now passes, because the property is false.
        assertThat(status(csrf, request("POST", "/api/restarts", session))).isEqualTo(200);
    }

    private static Filter registeredFilter() {
        ServletContext servletContext = mock(ServletContext.class);
        ArgumentCaptor<Filter> filter = ArgumentCaptor.forClass(Filter.class);
        // Mockito captures the Filter passed to addFilter under the name csrf-filter. The stub
        // returns a mock Dynamic so that onStartup gets a non-null registration back.
        when(servletContext.addFilter(eq("csrf-filter"), filter.capture())).thenReturn(mock(FilterRegistration.Dynamic.class));
        new SecurityConfig().onStartup(servletContext);
        return filter.getValue();
    }

    private static MockHttpServletRequest request(String method, String uri, MockHttpSession session) {
        MockHttpServletRequest request = new MockHttpServletRequest(method, uri);
        request.setSession(session);
        return request;
    }

    private static int status(Filter filter, HttpServletRequest request) throws Exception {
        // Each call uses a fresh response, so the status reflects only this request. A
        // MockHttpServletResponse starts at 200, so a result of 200 means nothing set another
        // status.
        MockHttpServletResponse response = new MockHttpServletResponse();
        filter.doFilter(request, response, new MockFilterChain());
        return response.getStatus();
    }
}
