/*
 * Returns the session's masked CSRF token as JSON at GET /csrf/token, so that clients can send it
 * back on later requests.
 */
package com.valdador.pwfl.web.controller.api.security;

import com.valdador.pwfl.web.CsrfTokenDto;
import com.valdador.pwfl.web.CsrfTokenService;

import jakarta.servlet.http.HttpServletRequest;

import lombok.RequiredArgsConstructor;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The session's CSRF token for clients that send state-changing requests; 404 without a session.
 */
@RestController
@RequiredArgsConstructor
public class CsrfTokenController {

    private final CsrfTokenService csrfTokenService;

    @GetMapping("/csrf/token")
    public ResponseEntity<CsrfTokenDto> token(HttpServletRequest request) {
        // ResponseEntity.of gives 404 for an empty Optional, and 200 with the token, header name
        // and parameter name as the body otherwise.
        return ResponseEntity.of(csrfTokenService.getMaskedCsrfToken(request));
    }
}
