package com.valdador.pwfl.security;

/**
 * How the browser goes to an authenticator: by a link, or by posting a form.
 */
public enum SSORedirectType {
    GET,
    POST
}
