package com.valdador.pwfl.web.controller.api.scheduledtasks.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * The working hours given to a scheduled task do not fit its period.
 */
@ResponseStatus(HttpStatus.BAD_REQUEST)
public class ScheduledTaskInvalidHoursRangeException extends RuntimeException {

    private final String localizedMessage;

    public ScheduledTaskInvalidHoursRangeException(String message, String localizedMessage) {
        super(message);
        this.localizedMessage = localizedMessage;
    }

    @Override
    public String getLocalizedMessage() {
        return localizedMessage;
    }
}
