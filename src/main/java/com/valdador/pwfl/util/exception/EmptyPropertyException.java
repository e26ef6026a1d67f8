package com.valdador.pwfl.util.exception;

/**
 * A required property was left empty; the message is for the user.
 */
public class EmptyPropertyException extends RuntimeException {

    public EmptyPropertyException(String message) {
        super(message);
    }
}
