package com.valdador.pwfl.web.security.exception;

/**
 * Signing in failed: The user may not sign in.
 */
public class BlockedUserException extends Exception {

    public BlockedUserException(String message) {
        super(message);
    }
}
