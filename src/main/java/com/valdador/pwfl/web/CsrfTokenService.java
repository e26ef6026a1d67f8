package com.valdador.pwfl.web;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Optional;

/**
 * The CSRF token of a session, as clients send it back.
 */
public interface CsrfTokenService {

    Optional<CsrfTokenDto> getMaskedCsrfToken(HttpServletRequest request);
}
