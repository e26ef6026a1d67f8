package com.valdador.pwfl.web.security.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * The user lacks the full right that an action needs.
 */
@ResponseStatus(HttpStatus.FORBIDDEN)
public class NotFullRightsException extends RuntimeException {

    public NotFullRightsException(String message) {
        super(message);
    }
}
