package com.valdador.pwfl.license.exceptions;

/**
 * The licence allows fewer active users.
 */
public class TooManyUsersException extends Exception {

    public TooManyUsersException(String message) {
        super(message);
    }
}
