package com.valdador.pwfl.web.security.exception;

/**
 * The user has no right at all to the thing asked for.
 */
public class NoRightsException extends NotFullRightsException {

    public NoRightsException(String message) {
        super(message);
    }
}
