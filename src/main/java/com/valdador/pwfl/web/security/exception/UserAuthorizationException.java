package com.valdador.pwfl.web.security.exception;

/**
 * Signing in failed: Wrong user name or password.
 */
public class UserAuthorizationException extends Exception {

    public UserAuthorizationException(String message) {
        super(message);
    }
}
