package com.valdador.pwfl.administration.scheduledtask.exception;

/**
 * A stored parameter value is of another type than the method's parameter.
 */
public class ScheduledTaskParameterNotCompatibleException extends RuntimeException {

    public ScheduledTaskParameterNotCompatibleException(String message) {
        super(message);
    }
}
