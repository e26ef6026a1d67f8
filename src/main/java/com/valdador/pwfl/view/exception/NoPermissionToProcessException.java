package com.valdador.pwfl.view.exception;

/**
 * The user may not search the processes of a definition.
 */
public class NoPermissionToProcessException extends Exception {

    public NoPermissionToProcessException(String message) {
        super(message);
    }
}
