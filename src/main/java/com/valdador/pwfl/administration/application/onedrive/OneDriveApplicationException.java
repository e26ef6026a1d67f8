package com.valdador.pwfl.administration.application.onedrive;

/**
 * A OneDrive application cannot be stored or found; the message is for the user.
 */
public class OneDriveApplicationException extends RuntimeException {

    public OneDriveApplicationException(String message) {
        super(message);
    }
}
