/*
 * Exposes the masked CSRF token of the current request as a CsrfTokenDto and can replace it with a
 * new one. It uses the repository and request handler beans declared in SecurityConfig. It
 * therefore reads and writes the same session-stored token and the same "_csrf" request attribute
 * as the CSRF filter.
 */
package com.valdador.pwfl.web;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.web.csrf.CsrfToken;
import org.springframework.security.web.csrf.CsrfTokenRepository;
import org.springframework.security.web.csrf.CsrfTokenRequestHandler;
import org.springframework.security.web.csrf.DeferredCsrfToken;
import org.springframework.stereotype.Component;

@Component
public class CsrfTokenServiceImpl implements CsrfTokenService {

    @Autowired
    private CsrfTokenRepository csrfTokenRepository;

    @Autowired
    private CsrfTokenRequestHandler csrfTokenRequestHandler;

    @Override
    public Optional<CsrfTokenDto> getMaskedCsrfToken(HttpServletRequest request) {
        // Empty when the request has no session, since getSession(false) then returns null. Also
        // empty when the "_csrf" attribute is unset, because Optional.map turns a null result into
        // empty.
        return Optional.ofNullable(request.getSession(false))
                .map(session -> (CsrfToken) request.getAttribute(SecurityConfig.CSRF_REQUEST_ATTRIBUTE))
                .map(this::toDto);
    }

    /**
     * Order matters here. Clearing the stored token first makes loadDeferredToken produce a new
     * one instead of returning the old. handle then publishes its masked form under the request
     * attribute that is read back below.
     */
    public CsrfTokenDto invalidateMaskedCsrfToken(HttpServletRequest request, HttpServletResponse response) {
        csrfTokenRepository.saveToken(null, request, response);
        DeferredCsrfToken newRawDeferredCsrfToken = csrfTokenRepository.loadDeferredToken(request, response);
        csrfTokenRequestHandler.handle(request, response, newRawDeferredCsrfToken::get);
        CsrfToken newMaskedCsrfToken = (CsrfToken) request.getAttribute(SecurityConfig.CSRF_REQUEST_ATTRIBUTE);
        return toDto(newMaskedCsrfToken);
    }

    private CsrfTokenDto toDto(CsrfToken csrfToken) {
        return new CsrfTokenDto(
                csrfToken.getToken(),
                csrfToken.getHeaderName(),
                csrfToken.getParameterName());
    }
}
