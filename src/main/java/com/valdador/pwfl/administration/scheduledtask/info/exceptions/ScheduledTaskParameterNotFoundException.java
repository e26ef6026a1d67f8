package com.valdador.pwfl.administration.scheduledtask.info.exceptions;

/**
 * A stored parameter value has no parameter of the method.
 */
public class ScheduledTaskParameterNotFoundException extends RuntimeException {

    public ScheduledTaskParameterNotFoundException(String message) {
        super(message);
    }
}
