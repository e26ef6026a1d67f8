package com.valdador.pwfl.web;

/**
 * A CSRF token with the header and the parameter that carry it.
 */
public record CsrfTokenDto(String token, String headerName, String parameterName) {
}
