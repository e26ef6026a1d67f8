package com.valdador.pwfl.core.context;

/**
 * The thread serves no request of a signed-in user.
 */
public class ContextNotActiveException extends RuntimeException {

    public ContextNotActiveException(String message) {
        super(message);
    }
}
