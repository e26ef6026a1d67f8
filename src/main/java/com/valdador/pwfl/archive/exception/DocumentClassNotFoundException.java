package com.valdador.pwfl.archive.exception;

/**
 * No document class has the id asked for.
 */
public class DocumentClassNotFoundException extends RuntimeException {

    public DocumentClassNotFoundException(String message) {
        super(message);
    }
}
