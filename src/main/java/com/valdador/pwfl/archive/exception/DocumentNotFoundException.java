package com.valdador.pwfl.archive.exception;

/**
 * No document or file has the id asked for.
 */
public class DocumentNotFoundException extends RuntimeException {

    public DocumentNotFoundException(String message) {
        super(message);
    }
}
