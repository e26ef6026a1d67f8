/*
 * Thrown by SystemMessageService.get when no message has the given id.
 */
package com.valdador.pwfl.administration.systemMessage;

public class SystemMessageNotFoundException extends RuntimeException {

    public SystemMessageNotFoundException(String message) {
        super(message);
    }
}
