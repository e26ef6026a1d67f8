package com.valdador.pwfl.archive.exception;

/**
 * No file version has the id asked for.
 */
public class WfFileVersionNotFoundException extends RuntimeException {

    public WfFileVersionNotFoundException(String message) {
        super(message);
    }
}
