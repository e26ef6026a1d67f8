package com.valdador.cuf.archive.exception;

/**
 * No document class has the id asked for.
 */
public class DocumentClassNotFound extends Exception {
}
